package zalmerio.middleware.bl.manager.administration.comps.scheduler;

import java.text.ParseException;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

/** Turns the schedule the UI sends into a scheduled operation. */
public class SchedulerHelper {

    /**
     * The scheduled operation of the component's cron expression, under the given job id (a new one, with the
     * prefix, when null).
     */
    public XpoScheduledOperation getCoreScheduler(SchedulerComponent component, String id, String idPrefix) throws ParseException {
        if (id == null) {
            // With prefix "task-" at millisecond 1234 the id is "task-1234"; a null prefix gives
            // "null1234".
            id = idPrefix + System.currentTimeMillis();
        }
        XpoCronTrigger trigger = new XpoCronTrigger();
        // The trigger name carries the job id, so both name the same schedule.
        trigger.setName("Cron-Trigger-" + id);
        trigger.setCronExpression(component.getCronExpression());
        XpoJobDetails details = new XpoJobDetails();
        details.setId(id);
        XpoScheduledOperation schedOp = new XpoScheduledOperation();
        schedOp.getTriggers().add(trigger);
        schedOp.setDetails(details);
        return schedOp;
    }
}
