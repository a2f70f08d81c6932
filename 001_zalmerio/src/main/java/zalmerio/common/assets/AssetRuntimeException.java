/*
 * Unchecked, so it passes through methods that declare no exceptions; the two-argument form keeps
 * the underlying cause.
 */
package zalmerio.common.assets;

/** An asset action failed. */
public class AssetRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = -3146377018624066207L;

	public AssetRuntimeException(String message)
	{
		super(message);
	}

	public AssetRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
