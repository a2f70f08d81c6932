/*
 * Builds a map from each record pattern to the set of log ids that use it, by reading the
 * DataBrowsingManager element of every log definition file. init clears the map and refills it,
 * and getLogIds reads it. Both methods are synchronized, so a lookup never sees a half-built map.
 */
package zalmerio.eye;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/** Which logs use which record pattern, read from the log definitions (recordPattern attribute) at start. */
public class PatternToLogManager
{
	private static Logger log = Logger.getLogger(PatternToLogManager.class);
	protected final Map<String, Set<String>> patternToLogs = new HashMap<>();

	public synchronized void init()
	{
		patternToLogs.clear();
		// Only files directly in the logs configuration directory are read, not its storage sub
		// directories.
		File[] files = new File(SiteManagment.LOGS_CONF_DIR).listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
		for(int i = 0; files != null && i < files.length; i++)
		{
			try
			{
				Element e = XMLUtil.getElementByTagName(XMLUtil.parseXML(files[i].getAbsolutePath()).getDocumentElement(), "DataBrowsingManager");
				String pattern = XMLUtil.getAttribute(e, "recordPattern", null);
				// Logs without a recordPattern attribute are left out; two files with the same id
				// and pattern collapse into one entry.
				if(pattern != null) patternToLogs.computeIfAbsent(pattern, k -> new HashSet<>()).add(e.getAttribute("id"));
			}
			catch(Exception e)
			{
				log.error("Failed to read log definition " + files[i], e);
			}
		}
	}

	public synchronized Set<String> getLogIds(String pattern)
	{
		// An unknown pattern gets a fresh empty set, which is not stored, so adding to it changes
		// nothing.
		return patternToLogs.getOrDefault(pattern, new HashSet<>());
	}
}
