/*
 * Builds an AccountTypeFilter on the type name "sms".
 */
package zalmerio.eye.media.sms;

import zalmerio.eye.media.AccountTypeFilter;

/** The sms accounts. */
public class SmsAccountFilter extends AccountTypeFilter
{
	public SmsAccountFilter()
	{
		super("sms");
	}
}
