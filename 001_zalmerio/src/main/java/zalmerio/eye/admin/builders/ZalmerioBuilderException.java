package zalmerio.eye.admin.builders;

/** A log definition could not be built. */
public class ZalmerioBuilderException extends Exception
{
	/**
	 * The message names what is wrong and the log's name.
	 */
	public ZalmerioBuilderException(String message)
	{
		super(message);
	}
}
