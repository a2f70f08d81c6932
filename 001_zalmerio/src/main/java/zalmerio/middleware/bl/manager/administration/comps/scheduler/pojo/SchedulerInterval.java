/*
 * The two interval kinds of a SchedulerComponent; NEVER is its default.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

public enum SchedulerInterval {
    NEVER, CRON;
}
