/*
 * Builds an AccountTypeFilter on "ssh", the string TelnetAccount.getType returns.
 */
package zalmerio.eye.media.telsh;

import zalmerio.eye.media.AccountTypeFilter;

/** The ssh accounts. */
public class TelnetAccountFilter extends AccountTypeFilter
{
	public TelnetAccountFilter()
	{
		super("ssh");
	}
}
