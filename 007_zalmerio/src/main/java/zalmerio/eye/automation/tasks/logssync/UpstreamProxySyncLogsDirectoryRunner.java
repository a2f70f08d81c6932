/*
 * Adds no members to ProxySyncLogsDirectoryRunner, so it behaves exactly as its parent.
 */
package zalmerio.eye.automation.tasks.logssync;

public class UpstreamProxySyncLogsDirectoryRunner extends ProxySyncLogsDirectoryRunner{
 
	
	 

}
