package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/** The wizards of a directory (conf/wizards by default): one XML file each, a Wizard element (id, name, startup, detectPath). */
public class WizardManager
{
	protected final File baseDirectory;

	public WizardManager(String baseDirectory)
	{
		// A null directory falls back to conf/wizards under the root path.
		this.baseDirectory = new File(baseDirectory != null ? baseDirectory : Configuration.ZALMERIO_ROOT_PATH + "conf/wizards");
	}

	/** The wizards run at start-up (of the given category, all when null). */
	public WizardInfo[] getStartupWizards(String category)
	{
		List<WizardInfo> result = new ArrayList<>();
		// Only regular .xml files. listFiles gives null for a missing or unreadable directory, and
		// the loop condition handles that. Result order follows listFiles, which guarantees none.
		File[] files = baseDirectory.listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
		for(int i = 0; files != null && i < files.length; i++)
		{
			try
			{
				Element e = XMLUtil.getElementByTagName(XMLUtil.parseXML(files[i].getAbsolutePath()).getDocumentElement(), "Wizard");
				// Files without a Wizard element, or whose startup is not true, are skipped.
				if(e == null || !XMLUtil.getAttribute(e, "startup", false)) continue;
				if(category != null && !category.equals(e.getAttribute("category"))) continue;
				WizardInfo info = new WizardInfo();
				info.setId(e.getAttribute("id"));
				info.setName(e.getAttribute("name"));
				info.setStartup(true);
				info.setDetectPath(XMLUtil.getAttribute(e, "detectPath", null));
				info.setFile(files[i].getAbsolutePath());
				result.add(info);
			}
			catch(Exception e)
			{
				// A bad file is logged and skipped, so the other wizards are still returned.
				Logger.getLogger(WizardManager.class).error("Failed to read wizard " + files[i], e);
			}
		}
		return result.toArray(new WizardInfo[0]);
	}
}
