/*
 * Keeps the nodes of the cloud file in memory and looks them up by id, rebuilding the whole map
 * when the watcher reports the file changed. Each Node element becomes an XplgNode with every
 * attribute copied into its properties, plus id, name, enabled (default true) and a communication
 * class (default the HTTP client class). Lookup is synchronized, so a reload and a lookup never
 * interleave.
 */
package zalmerio.eye.cloud;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/** The other ZalmeRio nodes this one talks to, read from conf/general/cloud.xml (re-read when it changes). */
public class CloudMgr
{
	public static final String CLOUD_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cloud.xml";
	protected Map<String, XplgNode> nodes = new LinkedHashMap<>();
	protected FileWatcher watcher = null;

	public synchronized XplgNode getNodeById(String id)
	{
		File f = new File(CLOUD_FILE);
		// The watcher is created only inside this branch, so the first call always loads and later
		// calls reload only on a change.
		if(watcher == null || watcher.isFileChanged(true))
		{
			if(watcher == null) watcher = new FileWatcher(f);
			// A fresh map drops nodes that were removed from the file. A missing file leaves it
			// empty, so every lookup returns null.
			nodes = new LinkedHashMap<>();
			if(f.isFile())
			{
				try
				{
					for(Element e : XMLUtil.getElementsByTagName(XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement(), "Node"))
					{
						XplgNode node = new XplgNode();
						NamedNodeMap atts = e.getAttributes();
						for(int i = 0; i < atts.getLength(); i++) node.getProperties().setProperty(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
						node.setId(e.getAttribute("id"));
						node.setName(e.getAttribute("name"));
						node.setEnabled(XMLUtil.getAttribute(e, "enabled", true));
						node.setCommunicationClass(XMLUtil.getAttribute(e, "communicationClass", "zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication"));
						// With a duplicate id, the later node replaces the earlier one but keeps
						// its original position in the map.
						nodes.put(node.getId(), node);
					}
				}
				catch(Exception e)
				{
					// On a parse failure, the nodes read before it stay in the map.
					Logger.getLogger(CloudMgr.class).error("Failed to read " + f, e);
				}
			}
		}
		return nodes.get(id);
	}
}
