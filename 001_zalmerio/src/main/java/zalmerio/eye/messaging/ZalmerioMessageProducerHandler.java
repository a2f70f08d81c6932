package zalmerio.eye.messaging;

import lombok.Getter;
import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * The sending side of a message: makes the request (getRequest) and takes the reply (responseArrived). Sent by
 * ZalmeRioMessageExecuter.sendMessage(handler). updateError keeps the error of a reply.
 */
public abstract class ZalmerioMessageProducerHandler
{
	/**
	 * Set only by a reply that contains an error. A later reply without an error does not clear
	 * it.
	 */
	@Getter
	protected String error;
	@Getter
	protected Throwable cause;
	@Getter
	protected ZalmeRioMessage response;

	protected abstract ZalmeRioMessage getRequest();

	/** Takes the reply; keeps its error unless overridden. */
	protected void responseArrived(ZalmeRioMessage response)
	{
		updateError(response);
	}

	public ZalmeRioMessage getMessageRequest()
	{
		return getRequest();
	}

	/**
	 * The reply is stored before responseArrived, so overrides can already read getResponse.
	 */
	public void messageArrived(ZalmeRioMessage response)
	{
		this.response = response;
		responseArrived(response);
	}

	protected void updateError(ZalmeRioMessage response)
	{
		if(response.containsError())
		{
			error = response.getError();
			cause = response.getErrorCause();
		}
	}

	/**
	 * True when either the error text or the cause was set.
	 */
	public boolean hasError()
	{
		return error != null || cause != null;
	}

	/**
	 * The message and the cause may each be null.
	 */
	public Exception createException()
	{
		return new Exception(error, cause);
	}
}
