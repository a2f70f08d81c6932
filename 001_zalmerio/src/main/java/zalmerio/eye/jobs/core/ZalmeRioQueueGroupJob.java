package zalmerio.eye.jobs.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A job made of child jobs: the jobs manager runs the children, then the group's own executer when the details name one. */
@Getter
@Setter
public class ZalmeRioQueueGroupJob extends ZalmeRioQueueJob
{
	protected List<ZalmeRioQueueJob> jobsList = new ArrayList<>();

	public ZalmeRioQueueGroupJob(ZalmeRioQueueJobDetails details)
	{
		super(details);
	}

	/** Runs the group's executer; without one the group succeeds when all its children did. */
	@Override
	public void run()
	{
		if(details.getExecuterClass() != null)
		{
			super.run();
			return;
		}
		for(ZalmeRioQueueJob job : jobsList)
		{
			if(job.getResponse() == null || !job.getResponse().isSuccess())
			{
				status.setFailed(true);
				status.setCurrentStatus("Job " + job.getJobName() + " failed");
				response = new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, status.getCurrentStatus());
				return;
			}
		}
		response = ZalmeRioQueueJobExecuter.SUCCESS_RESPONSE;
	}
}
