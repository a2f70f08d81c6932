/*
 * Builds an AccountTypeFilter on the type name "email".
 */
package zalmerio.eye.media.mail;

import zalmerio.eye.media.AccountTypeFilter;

/** The email accounts. */
public class MailAccountFilter extends AccountTypeFilter
{
	public MailAccountFilter()
	{
		super("email");
	}
}
