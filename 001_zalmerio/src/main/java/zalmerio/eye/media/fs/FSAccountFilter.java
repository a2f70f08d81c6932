/*
 * Selects accounts of type "fs" for lists of file system accounts.
 */
package zalmerio.eye.media.fs;

import zalmerio.eye.media.AccountTypeFilter;

/** The fs accounts. */
public class FSAccountFilter extends AccountTypeFilter
{
	public FSAccountFilter()
	{
		super("fs");
	}
}
