package zalmerio.eye.jaas;

import javax.security.auth.callback.CallbackHandler;

/** Checks the credentials a callback handler gives (JAAS style). */
public interface Validator {

	/**
	 * Implementations get the credentials through the handler's callbacks; isValid returns this
	 * verdict afterwards.
	 */
	public boolean validate(CallbackHandler callbackHandler);

	/** the result of the last validate */
	public boolean isValid();
}
