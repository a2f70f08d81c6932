package zalmerio.eye.scheduler;

/**
 * Gives the scheduling manager of the program
 */
public class ZalmeRioScheduleFactory {

	private static XpoQuartzSchedMgr schedulingManager;

	/**
	 * Synchronized, so only one manager, and with it one Quartz scheduler, is ever made.
	 */
	public static synchronized XpoQuartzSchedMgr getSchdulingManager() {
		if (schedulingManager == null) {
			schedulingManager = new XpoQuartzSchedMgr();
		}
		return schedulingManager;
	}
}
