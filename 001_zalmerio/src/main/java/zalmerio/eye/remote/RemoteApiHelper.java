package zalmerio.eye.remote;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

import zalmerio.eye.media.remote.RemoteXplgAccount;

/** Calls to remote ZalmeRio nodes. */
public class RemoteApiHelper
{
	private static final Logger log = Logger.getLogger(RemoteApiHelper.class);

	/** True when the node of the account answers at its address (conType://host:port/context/). */
	public static boolean verifyRemote(RemoteXplgAccount account, boolean writeError) throws Exception
	{
		URL url = new URL(account.getConType().toLowerCase() + "://" + account.getHostName() + ":" + account.getHttpPort() + "/" + account.getContext() + "/");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try
		{
			int code = connection.getResponseCode();
			if(code >= 400 && writeError) log.error("Remote ZalmeRio " + url + " answered " + code);
			return code < 400;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
