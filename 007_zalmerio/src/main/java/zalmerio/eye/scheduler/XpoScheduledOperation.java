/*
 * Holds a job's details, its cron triggers and a state flag in which 1 means active and 2 means
 * suspended; only state 1 counts as active.
 */
package zalmerio.eye.scheduler;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A job and the triggers that start it
 */
@Getter
@Setter
public class XpoScheduledOperation {

	private final List<XpoCronTrigger> triggers = new ArrayList<>();
	private XpoJobDetails details;
	private boolean external;
	/** 1 active, 2 suspended */
	private int state = 1;

	public boolean isActive() {
		return state == 1;
	}

	public void setActive() {
		state = 1;
	}

	public void setSuspend() {
		state = 2;
	}
}
