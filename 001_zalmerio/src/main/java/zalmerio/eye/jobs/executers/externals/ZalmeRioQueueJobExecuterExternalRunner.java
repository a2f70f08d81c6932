package zalmerio.eye.jobs.executers.externals;

/** Work an executer hands to a runner of its own (init, run, dispose), which tells when it completed or failed. */
public interface ZalmeRioQueueJobExecuterExternalRunner
{
	public void init() throws Exception;

	public void run() throws Exception;

	public void dispose();

	public boolean isCompleted();

	public boolean isError();

	public String getSummary();
}
