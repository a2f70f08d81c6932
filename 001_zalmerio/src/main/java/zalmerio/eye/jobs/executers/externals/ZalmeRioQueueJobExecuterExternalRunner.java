package zalmerio.eye.jobs.executers.externals;

/** Work an executer hands to a runner outside the job (its executer creates and runs it). */
public interface ZalmeRioQueueJobExecuterExternalRunner
{
	public void init() throws Exception;

	public void run() throws Exception;

	public void dispose();

	public boolean isCompleted();

	public boolean isError();

	public String getSummary();
}
