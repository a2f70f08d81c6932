package zalmerio.eye.media.security.account;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

/** A verification of an account's connection, for the limit of failed attempts on one host and port. */
@Getter
@Setter
public class AccountVerificationLimitRequest
{
	protected UserContext context;
	/**
	 * Supplies the type and host that the limiter keys on.
	 */
	protected Account coreAccount;
}
