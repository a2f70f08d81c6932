package zalmerio.core.assets.services.actions.impl.verify;

import lombok.Data;

/** The result of a verification. */
@Data
public class VerifyResponse
{
	/**
	 * False until set, so a response that is never filled reports failure.
	 */
	boolean success = false;
	String errorMessage;
}
