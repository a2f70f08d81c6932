/*
 * Answers whether a node uid is listed as a runner from a cached set of uids, read on the first
 * call and again only when the FileWatcher reports a change. The set and the watcher are static
 * and guarded by the class lock.
 */
package zalmerio.eye.util.resource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * The system resources of the cluster (conf/general/systemResourceManager.xml): the nodes that run as runners,
 * &lt;SystemResources&gt;&lt;RunnerNode uid="..."/&gt;&lt;/SystemResources&gt;. Re-read when the file changes.
 */
public class ResourceManager
{
	public static final String SYSTEM_RESOURCE_CONF_PATH = "conf/general/systemResourceManager.xml";
	private static Set<String> runnerNodes = new HashSet<>();
	private static FileWatcher watcher = null;

	public static synchronized boolean isRunnerNode(String uid)
	{
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + SYSTEM_RESOURCE_CONF_PATH);
		if(watcher == null || watcher.isFileChanged(true))
		{
			if(watcher == null) watcher = new FileWatcher(f);
			// The set is replaced before reading, so a missing or unreadable file leaves no runner
			// nodes rather than the previous ones.
			runnerNodes = new HashSet<>();
			if(f.isFile())
			{
				try
				{
					for(Element e : XMLUtil.getElementsByTagName(XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement(), "RunnerNode"))
						runnerNodes.add(e.getAttribute("uid"));
				}
				catch(Exception e)
				{
					Logger.getLogger(ResourceManager.class).error("Failed to read " + f.getAbsolutePath(), e);
				}
			}
		}
		// A null uid is never a runner.
		return uid != null && runnerNodes.contains(uid);
	}
}
