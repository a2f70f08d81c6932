/*
 * Fixed set of five scheduler states; declaration order sets each constant's ordinal.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums;

public enum SchedulerState {
    ACTIVE, INACTIVE, DISABLED, ENABLED, SUSPENDED;
}
