package zalmerio.eye.remote;

import zalmerio.config.Configuration;

/** Logs of remote ZalmeRio nodes; a marker file asks the start to update the hosts of the remote logs. */
public class ProxyLogsManager
{
	public static final String UPDATE_HOSTS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/updateRemoteLogsHosts";
}
