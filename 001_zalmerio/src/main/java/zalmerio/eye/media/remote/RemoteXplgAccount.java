package zalmerio.eye.media.remote;

import zalmerio.eye.media.Account;

/** An account of another ZalmeRio node: its id is the id of the node in conf/general/cloud.xml (CloudMgr). */
public class RemoteXplgAccount extends Account
{
	public String getType()
	{
		return "remoteXplg";
	}

	public String getTypeForDisplay()
	{
		return "Remote ZalmeRio";
	}
}
