/*
 * Wraps one in-memory Quartz scheduler with five worker threads, started in the constructor.
 * scheduleXpoOp stores the operation's XpoJobDetails in the Quartz job's data map and registers
 * one cron trigger per XpoCronTrigger. When a trigger fires, QuartzXpoJob reads the details back
 * and runs either the stored job object or a new instance of the job class.
 */
package zalmerio.eye.scheduler;

import java.util.Properties;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.log4j.Log4j;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs scheduled operations on a Quartz scheduler
 */
@Log4j
public class XpoQuartzSchedMgr {

	private static final String DETAILS_KEY = "xpoJobDetails";

	private final Scheduler scheduler;

	XpoQuartzSchedMgr() {
		try {
			Properties props = new Properties();
			props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "ZalmeRioScheduler");
			props.setProperty("org.quartz.threadPool.threadCount", "5");
			props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			// Failures to create or start the scheduler become unchecked, so the constructor
			// either yields a running scheduler or throws.
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Schedules the operation under its job id, replacing an operation scheduled under the same id */
	public void scheduleXpoOp(XpoScheduledOperation op) {
		XpoJobDetails details = op.getDetails();
		JobDataMap data = new JobDataMap();
		data.put(DETAILS_KEY, details);
		// Quartz keys the job by the details' id, and unscheduleXpoOp must be given that same id
		// to remove it.
		JobDetail job = JobBuilder.newJob(QuartzXpoJob.class).withIdentity(details.getId()).usingJobData(data).build();
		try {
			Set<Trigger> triggers = new HashSet<>();
			for (XpoCronTrigger trigger : op.getTriggers()) {
				triggers.add(TriggerBuilder.newTrigger().withIdentity(trigger.getName())
						.withSchedule(CronScheduleBuilder.cronSchedule(trigger.getCronExpression())).build());
			}
			// The true flag replaces a job or triggers already stored under these keys. Triggers
			// with the same name have the same key, so duplicates within one operation collapse in
			// the set.
			scheduler.scheduleJob(job, triggers, true);
		} catch (SchedulerException e) {
			log.error("Failed to schedule " + details.getId(), e);
		}
	}

	/** Removes the operation scheduled under the job id */
	public void unscheduleXpoOp(String id) {
		try {
			scheduler.deleteJob(new JobKey(id));
		} catch (SchedulerException e) {
			log.error("Failed to unschedule " + id, e);
		}
	}

	public static class QuartzXpoJob implements Job {
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			XpoJobDetails details = (XpoJobDetails) context.getMergedJobDataMap().get(DETAILS_KEY);
			try {
				// A preset job object is reused on every firing. Otherwise each firing makes a
				// fresh instance, which needs an accessible no-argument constructor on the job
				// class.
				XpoJob job = details.getXpoJob() != null ? details.getXpoJob() : details.getJobClass().getDeclaredConstructor().newInstance();
				job.run(details);
			} catch (ReflectiveOperationException e) {
				throw new JobExecutionException(e);
			}
		}
	}
}
