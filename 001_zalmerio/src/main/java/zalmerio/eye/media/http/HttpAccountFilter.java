/*
 * Selects accounts of type "http" for lists of HTTP accounts.
 */
package zalmerio.eye.media.http;

import zalmerio.eye.media.AccountTypeFilter;

/** The http accounts. */
public class HttpAccountFilter extends AccountTypeFilter
{
	public HttpAccountFilter()
	{
		super("http");
	}
}
