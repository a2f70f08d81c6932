/*
 * Maps each Type name to its key-to-class-name entries read from the XML file under the root, then
 * builds objects reflectively through their no-argument constructors. createObjectByKey resolves
 * the type, then the key, then delegates to createObject; each failure is logged and returns null
 * instead of throwing.
 */
package zalmerio.config;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Creates objects by class name, or by a type and key looked up in conf/general/classResourceConfig.xml:
 * &lt;ClassResources&gt;&lt;Type name="..."&gt;&lt;Class key="..." class="..."/&gt;&lt;/Type&gt;&lt;/ClassResources&gt;.
 */
public class ClassResourceManager
{
	public static final String CLASS_RESOURCE_CONF_PATH = "conf/general/classResourceConfig.xml";
	private static Logger log = Logger.getLogger(ClassResourceManager.class);

	/**
	 * Outer key is the Type element's name attribute; inner map goes from each Class key to its
	 * class name.
	 */
	protected Map<String, Map<String, String>> classes = new HashMap<>();

	public static Object createObject(String className)
	{
		try
		{
			// Catches Throwable, so a missing class, a failing constructor and a linkage error all
			// end as a logged null.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch(Throwable e)
		{
			log.error("Failed to create object of class " + className, e);
			return null;
		}
	}

	public void setConfiguration(Element zalmerioElem)
	{
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + CLASS_RESOURCE_CONF_PATH);
		if(!f.isFile()) return;
		try
		{
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			List<Element> types = XMLUtil.getElementsByTagName(doc.getDocumentElement(), "Type");
			for(Element type : types)
			{
				// computeIfAbsent merges a Type name that appears twice, or across repeated calls,
				// into one map; a later Class with the same key replaces the earlier class name.
				Map<String, String> keys = classes.computeIfAbsent(type.getAttribute("name"), k -> new HashMap<>());
				for(Element c : XMLUtil.getElementsByTagName(type, "Class"))
				{
					keys.put(c.getAttribute("key"), c.getAttribute("class"));
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load " + f.getAbsolutePath(), e);
		}
	}

	public Object createObjectByKey(String type, String key)
	{
		Map<String, String> keys = classes.get(type);
		// An unknown type and an unknown key both end in the same logged null.
		String className = keys != null ? keys.get(key) : null;
		if(className == null)
		{
			log.error("No class for key " + key + " of type " + type);
			return null;
		}
		return createObject(className);
	}
}
