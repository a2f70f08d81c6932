package zalmerio.eye.jobs.core;

import lombok.Getter;

/** The result of an executer step: 1 success, 2 failure, with a message. */
@Getter
public class ZalmeRioJobTaskResponse
{
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;

	protected final int result;
	protected final String message;

	public ZalmeRioJobTaskResponse(int result)
	{
		this(result, null);
	}

	public ZalmeRioJobTaskResponse(int result, String message)
	{
		this.result = result;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return result == SUCCESS;
	}
}
