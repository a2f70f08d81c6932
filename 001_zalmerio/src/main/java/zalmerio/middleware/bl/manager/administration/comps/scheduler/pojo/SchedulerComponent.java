package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

import lombok.Getter;
import lombok.Setter;

/** The schedule of a task as the UI sends it: its interval (never or a cron expression), or its parent's. */
@Getter
@Setter
public class SchedulerComponent {
    /**
     * Starts as NEVER until the UI sends another interval.
     */
    private SchedulerInterval interval = SchedulerInterval.NEVER;
    private String cronExpression;
    private boolean useParents;
}
