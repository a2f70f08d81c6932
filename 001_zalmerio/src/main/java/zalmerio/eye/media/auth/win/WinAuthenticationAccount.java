/*
 * Windows variant of the credential account. It adds only the type key "winAuthentication", which
 * WinAuthenticationAccountFilter matches, and its display name.
 */
package zalmerio.eye.media.auth.win;

import zalmerio.eye.media.auth.AuthenticationAccount;

/** A Windows account (user@domain) for network paths. */
public class WinAuthenticationAccount extends AuthenticationAccount
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getType()
	{
		return "winAuthentication";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Windows Authentication";
	}
}
