package zalmerio.eye.jobs.core;

import java.util.UUID;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

/**
 * A job waiting in, or run by, the jobs manager: its details name it and its executer class. After its run it keeps
 * the executer's status and response.
 */
@Getter
public class ZalmeRioQueueJob
{
	private static Logger log = Logger.getLogger(ZalmeRioQueueJob.class);

	protected final ZalmeRioQueueJobDetails details;
	protected final String jobId = UUID.randomUUID().toString();
	@Setter protected int priority = 5;
	@Setter protected int jobLevel = 0;
	@Setter protected int cpuLimit = -1;
	@Setter protected UserContext user = null;
	protected JobStatus status = new JobStatus();
	protected volatile ZalmeRioJobTaskResponse response = null;

	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details)
	{
		this.details = details;
	}

	public String getJobName()
	{
		return details.getJobName();
	}

	public boolean isCompleted()
	{
		return response != null;
	}

	/** Runs the executer the details name: init, then execute when its host is reachable and init succeeded. */
	public void run()
	{
		ZalmeRioQueueJobExecuter executer = null;
		ZalmeRioJobTaskResponse result;
		try
		{
			if(details.getExecuterClass() == null)
				throw new IllegalStateException("No executer for job " + details);
			executer = (ZalmeRioQueueJobExecuter)Class.forName(details.getExecuterClass()).getDeclaredConstructor().newInstance();
			executer.initTask(new ZalmeRioJobTaskRequest(this));
			status = executer.getStatus();
			if(!executer.checkForHostValidation())
				result = executer.createHostFailureResponse();
			else
			{
				result = executer.init();
				if(result == null || result.isSuccess())
					result = executer.execute();
			}
		}
		catch(Throwable e)
		{
			log.error("Failed to run job " + details, e);
			result = new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "Failed to run job " + getJobName() + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				if(executer != null)
					executer.dispose();
			}
			catch(Exception e)
			{
				log.error("Failed to dispose job " + details, e);
			}
		}
		if(result == null)
			result = ZalmeRioQueueJobExecuter.SUCCESS_RESPONSE;
		if(!result.isSuccess())
		{
			status.setFailed(true);
			if(result.getMessage() != null)
				status.setCurrentStatus(result.getMessage());
		}
		response = result;
	}
}
