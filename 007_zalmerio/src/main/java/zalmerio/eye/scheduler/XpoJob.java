package zalmerio.eye.scheduler;

import org.w3c.dom.Element;

/**
 * A job the scheduler runs; it reads its settings from the job details before each run
 */
public abstract class XpoJob {

	protected void updateJobWithDetails(XpoJobDetails jobDetails) {
	}

	public abstract void execute();

	public abstract void setConfiguration(Element elem);

	void run(XpoJobDetails jobDetails) {
		// Details are read first, so execute sees the settings of this run.
		updateJobWithDetails(jobDetails);
		execute();
	}
}
