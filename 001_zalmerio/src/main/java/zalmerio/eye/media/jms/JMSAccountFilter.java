/*
 * Selects accounts of type "jms", the type JMSAccount reports.
 */
package zalmerio.eye.media.jms;

import zalmerio.eye.media.AccountTypeFilter;

/** The jms accounts. */
public class JMSAccountFilter extends AccountTypeFilter
{
	public JMSAccountFilter()
	{
		super("jms");
	}
}
