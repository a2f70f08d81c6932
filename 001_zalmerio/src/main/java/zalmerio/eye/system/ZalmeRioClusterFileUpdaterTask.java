package zalmerio.eye.system;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Keeps this node's cluster files current every interval (cluster.fileUpdaterInterval, ms): its keep-alive file,
 * the master election and, when master, the master file time.
 */
public class ZalmeRioClusterFileUpdaterTask extends Thread
{
	private static Logger log = Logger.getLogger(ZalmeRioClusterFileUpdaterTask.class);

	public ZalmeRioClusterFileUpdaterTask()
	{
		setName("ZalmeRioClusterFileUpdaterTask");
	}

	@Override
	public void run()
	{
		while(!isInterrupted())
		{
			Configuration conf = Configuration.getInstance();
			// A failed round is logged and the loop goes on at the next interval.
			try
			{
				conf.updateKeepAliveFileTimestamp();
				if(conf.checkForUpdateMaster()) log.info("cluster master changed, this node is master: " + conf.isMaster());
				conf.updateMasterFileTimestamp();
			}
			catch(Throwable t)
			{
				log.error("Failed to update cluster files", t);
			}
			try
			{
				// The interval is read every round, with a default of 30 seconds.
				Thread.sleep(conf.getPropertiesManager().getPropertyAsLong("cluster.fileUpdaterInterval", 1000L * 30));
			}
			catch(InterruptedException e)
			{
				// The interrupt flag is cleared when this is thrown, so returning is the only way
				// the loop ends.
				return;
			}
		}
	}
}
