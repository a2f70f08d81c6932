package zalmerio.eye.remote;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.remote.RemoteXplgAccount;

/** Calls on the remote ZalmeRio node of an account. */
public class RemoteApiHelper
{
	/**
	 * Whether the account's node can be reached and logs this node in: true when it does; false, or (throwError) an
	 * exception saying why, when it does not.
	 */
	public static boolean verifyRemote(RemoteXplgAccount account, boolean throwError) throws Exception
	{
		XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(account.getId());
		// A missing or disabled node gives no connection, and that is reported below like a
		// connect failure.
		ZalmeRioClientCommunication comm = node != null && node.isEnabled() ? node.createZalmeRioClientCommunication() : null;
		try
		{
			if(comm == null) throw new Exception("No enabled node " + account.getId() + " in " + "conf/general/cloud.xml");
			comm.connect();
			// The connection is opened only as a test and closed at once.
			comm.close();
			return true;
		}
		catch(Exception e)
		{
			// With throwError, the original exception is passed on unchanged.
			if(throwError) throw e;
			return false;
		}
	}
}
