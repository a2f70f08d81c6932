package zalmerio.eye.media.aws;

import zalmerio.eye.media.Account;

/** An Amazon Web Services account. */
public class AWSAccount extends Account
{
	public String getType()
	{
		return "aws";
	}

	public String getTypeForDisplay()
	{
		return "AWS";
	}
}
