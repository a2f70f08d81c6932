package zalmerio.eye.scheduler;

import java.text.ParseException;

import lombok.Getter;
import lombok.Setter;

import org.quartz.CronExpression;

/**
 * A cron trigger (Quartz syntax) of a scheduled operation
 */
@Getter
public class XpoCronTrigger {

	@Setter
	private String name;
	private String cronExpression;

	public void setCronExpression(String cronExpression) throws ParseException {
		// An invalid expression throws ParseException and leaves the previous expression in place.
		CronExpression.validateExpression(cronExpression);
		this.cronExpression = cronExpression;
	}
}
