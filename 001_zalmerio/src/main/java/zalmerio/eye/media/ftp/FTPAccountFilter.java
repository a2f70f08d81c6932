/*
 * Selects accounts of type "ftp" for lists of FTP accounts.
 */
package zalmerio.eye.media.ftp;

import zalmerio.eye.media.AccountTypeFilter;

/** The ftp accounts. */
public class FTPAccountFilter extends AccountTypeFilter
{
	public FTPAccountFilter()
	{
		super("ftp");
	}
}
