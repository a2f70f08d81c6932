/*
 * The two SNMP versions an SNMPAccount can name by string.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public enum SNMPVersion {
    VERSION_1, VERSION_2
}
