package zalmerio.core.assets.services.actions.impl.verify;

/** An asset that can be verified (its connection tried). */
public interface Verifiable
{
	/**
	 * May throw, or return a response with success false and a message.
	 */
	public VerifyResponse verify(VerifyRequest request) throws Exception;
}
