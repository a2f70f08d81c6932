/*
 * The two values an account status takes, ENABLE and DISABLE.
 */
package zalmerio.middleware.bl.manager.administration.pojo.enums;

public enum AccountStatus {
    ENABLE, DISABLE
}
