package zalmerio.eye.jobs.core;

import lombok.Getter;

/** The result of a job's step: 1 success, 2 failure, with a message. */
@Getter
public class ZalmeRioJobTaskResponse
{
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;

	protected final int status;
	protected final String message;

	public ZalmeRioJobTaskResponse(int status)
	{
		this(status, null);
	}

	public ZalmeRioJobTaskResponse(int status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public boolean isSuccess()
	{
		// Any status other than SUCCESS counts as failure, not only FAILURE.
		return status == SUCCESS;
	}
}
