package zalmerio.eye.media.auth.win;

import zalmerio.eye.media.AccountTypeFilter;

/** The Windows authentication accounts (auth, winEvent, winAuthentication). */
public class WinAuthenticationAccountFilter extends AccountTypeFilter
{
	public WinAuthenticationAccountFilter()
	{
		// Accounts of any of these three types pass, not only "winAuthentication".
		super("auth", "winEvent", "winAuthentication");
	}
}
