/*
 * Builds an AccountTypeFilter on "remote", the string RemoteXplgAccount.getType returns.
 */
package zalmerio.eye.media.remote;

import zalmerio.eye.media.AccountTypeFilter;

/** The remote accounts. */
public class RemoteXplgAccountFilter extends AccountTypeFilter
{
	public RemoteXplgAccountFilter()
	{
		super("remote");
	}
}
