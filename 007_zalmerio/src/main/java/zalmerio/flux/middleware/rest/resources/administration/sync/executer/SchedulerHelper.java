/*
 * Adds and removes an external scheduled operation that runs a DataSyncJob for one data sync id.
 * schedule joins a cron trigger named after the id with job details that carry the id twice, as
 * job id and in the job data map under DATA_SYNC_ID_KEY, and hands them to the scheduling manager.
 * remove unschedules by that same id.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.text.ParseException;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.flux.scheduler.DataSyncJob;

/**
 * Schedules the runs of a data sync ({@link DataSyncJob}) by its cron
 */
public class SchedulerHelper {

    public static void schedule(String dataSyncId, String cronExpression) throws ParseException {
        XpoCronTrigger cron = new XpoCronTrigger();
        cron.setName("Cron-Trigger-" + dataSyncId);
        cron.setCronExpression(cronExpression);

        XpoJobDetails jobDetails = new XpoJobDetails();
        jobDetails.setXpoJob(new DataSyncJob());
        // Using the data sync id as the job id is what lets remove find the operation from the id
        // alone.
        jobDetails.setId(dataSyncId);
        jobDetails.getXpoJobDataMap().put(DataSyncJob.DATA_SYNC_ID_KEY, dataSyncId);

        XpoScheduledOperation scheduledOperation = new XpoScheduledOperation();
        scheduledOperation.getTriggers().add(cron);
        scheduledOperation.setDetails(jobDetails);
        scheduledOperation.setExternal(true);
        ZalmeRioScheduleFactory.getSchdulingManager().scheduleXpoOp(scheduledOperation);
    }

    public static void remove(String dataSyncId) {
        ZalmeRioScheduleFactory.getSchdulingManager().unscheduleXpoOp(dataSyncId);
    }
}
