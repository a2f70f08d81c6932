package zalmerio.common.assets;

/** An asset could not be read or acted on. */
public class AssetException extends Exception
{
	private static final long serialVersionUID = 2620539462012436530L;

	public AssetException(String message)
	{
		super(message);
	}

	/**
	 * Wraps a lower-level failure; the message becomes the cause's toString.
	 */
	public AssetException(Throwable cause)
	{
		super(cause);
	}
}
