/*
 * Selects accounts of type "db", the type DBAccount reports.
 */
package zalmerio.eye.media.db;

import zalmerio.eye.media.AccountTypeFilter;

/** The db accounts. */
public class DBAccountFilter extends AccountTypeFilter
{
	public DBAccountFilter()
	{
		super("db");
	}
}
