/*
 * Merges the data monitor rules of a newer system health file (source) into an older one (target),
 * matching rules by their id attribute. Target rules are never replaced; only rules whose id the
 * target lacks are appended.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/** Adds to an older system health file (target) the data monitor rules of the new one (source) that it lacks, by id. */
public class DataUpgradeDataMonitor
{
	public void doUpgrade(File source, File target)
	{
		try
		{
			Document sourceDoc = XMLUtil.parseXML(source.getAbsolutePath());
			Document targetDoc = XMLUtil.parseXML(target.getAbsolutePath());
			// Seeded with the target's ids, so that add returns false both for rules the target
			// already has and for a second source rule repeating an id.
			Set<String> ids = new HashSet<>();
			for(Element rule : XMLUtil.getElementsByTagName(targetDoc.getDocumentElement(), "DataMonitorRule")) ids.add(rule.getAttribute("id"));
			boolean changed = false;
			for(Element rule : XMLUtil.getElementsByTagName(sourceDoc.getDocumentElement(), "DataMonitorRule"))
			{
				if(ids.add(rule.getAttribute("id")))
				{
					// importNode with deep copy is needed because a node of the source document
					// cannot be appended to the target document directly.
					targetDoc.getDocumentElement().appendChild(targetDoc.importNode(rule, true));
					changed = true;
				}
			}
			// The target is rewritten only when at least one rule was added; any parse or save
			// failure is logged and leaves the target as it was.
			if(changed) XMLUtil.saveXml(targetDoc, target);
		}
		catch(Exception e)
		{
			Logger.getLogger(DataUpgradeDataMonitor.class).error("Failed to copy the data monitor rules of " + source + " to " + target, e);
		}
	}
}
