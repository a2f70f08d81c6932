package zalmerio.eye.media.gae;

import zalmerio.eye.media.Account;

/** A Google App Engine account. */
public class GAEAccount extends Account
{
	public String getType()
	{
		return "gae";
	}

	public String getTypeForDisplay()
	{
		return "GAE";
	}
}
