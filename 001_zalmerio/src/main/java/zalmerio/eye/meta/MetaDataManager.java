/*
 * Keeps meta data tags and the objects they tag in memory, loaded once from an XML file and
 * written back whole on changes. Two maps share the same ids: metaDatas holds each tag's
 * attributes as properties, and tagged holds its objects as "type:id" strings, built by key and
 * split again at the first colon when saving. Lookups go from an object to its tags, from a tag
 * and a type to object ids, or from property values to tags; tagging uses the include set of the
 * acting user. The methods that read or change the maps are synchronized on the manager.
 */
package zalmerio.eye.meta;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * The meta data (application tags) and the objects (logs, modules, accounts) they tag, kept in meta/metadata.xml:
 * MetaData elements (id and properties as attributes) with XplgObject children (type, id).
 */
public class MetaDataManager
{
	public static final String META_DATA_FILE = Configuration.ZALMERIO_META_DATA_PATH + "metadata.xml";
	private static Logger log = Logger.getLogger(MetaDataManager.class);

	/**
	 * Tag id to its attributes, in file order; its keys must match those of tagged, since save
	 * reads tagged for each id here.
	 */
	protected final Map<String, Properties> metaDatas = new LinkedHashMap<>();
	/**
	 * Tag id to the "type:id" keys of the objects it tags.
	 */
	protected final Map<String, Set<String>> tagged = new LinkedHashMap<>();

	public MetaDataManager()
	{
		File f = new File(META_DATA_FILE);
		// No file means starting with no tags; no file is written until a save.
		if(!f.isFile()) return;
		try
		{
			// A parse error is logged and stops the reading, keeping whatever tags were already
			// loaded.
			for(Element e : XMLUtil.getElementsByTagName(XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement(), "MetaData"))
			{
				Properties p = new Properties();
				NamedNodeMap atts = e.getAttributes();
				for(int i = 0; i < atts.getLength(); i++) p.setProperty(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
				// A duplicate id in the file replaces the earlier element's attributes and
				// objects.
				metaDatas.put(e.getAttribute("id"), p);
				Set<String> objects = new HashSet<>();
				for(Element o : XMLUtil.getElementsByTagName(e, "XplgObject")) objects.add(key(o.getAttribute("type"), o.getAttribute("id")));
				tagged.put(e.getAttribute("id"), objects);
			}
		}
		catch(Exception e)
		{
			log.error("Failed to read " + f, e);
		}
	}

	protected static String key(String type, String id)
	{
		// Example: type "log" and id "12" give "log:12". save splits at the first colon, so the id
		// may hold colons but the type must not.
		return type + ":" + id;
	}

	/** Meta data given by a search query (sourceQuery property) are computed from it; they are kept as read here. */
	public void updateSourceQueries(boolean force)
	{
	}

	/** The meta data tagging an object, null when none. */
	public synchronized HashSet<MetaData> getMetaDatasByXplgObject(String type, String id)
	{
		// Returns null instead of an empty set when no tag matches; a tag's name falls back to its
		// id when it has no name attribute.
		HashSet<String> ids = getMetaDatasByXplgObjectDirect(type, id, true);
		if(ids == null) return null;
		HashSet<MetaData> result = new HashSet<>();
		for(String metaDataId : ids) result.add(new MetaData(metaDataId, metaDatas.get(metaDataId).getProperty("name", metaDataId)));
		return result;
	}

	public synchronized HashSet getMetaDatasByXplgObjectDirect(String type, String id, boolean includeSourceQuery)
	{
		HashSet<String> result = new HashSet<>();
		for(Map.Entry<String, Set<String>> e : tagged.entrySet())
		{
			if(!e.getValue().contains(key(type, id))) continue;
			// With includeSourceQuery false, tags that have a sourceQuery attribute are left out.
			if(includeSourceQuery || metaDatas.get(e.getKey()).getProperty("sourceQuery") == null) result.add(e.getKey());
		}
		return result.isEmpty() ? null : result;
	}

	public synchronized String[] getXplgObjectIdsByMetaDataAndType(String metaDataId, String type)
	{
		Set<String> objects = tagged.get(metaDataId);
		// An unknown tag gives null, and a known tag with no objects of the type gives an empty
		// array. Example: objects log:7 and module:7 with type "log" give ["7"].
		if(objects == null) return null;
		List<String> ids = new ArrayList<>();
		// The prefix includes the colon, so type "log" does not match keys of type "logs".
		for(String o : objects) if(o.startsWith(type + ":")) ids.add(o.substring(type.length() + 1));
		return ids.toArray(new String[0]);
	}

	public synchronized HashSet getMetaDatasByQuery(MetaDataSearchQuery query, boolean includeSourceQuery)
	{
		HashSet<String> result = new HashSet<>();
		for(Map.Entry<String, Properties> e : metaDatas.entrySet())
		{
			boolean match = includeSourceQuery || e.getValue().getProperty("sourceQuery") == null;
			// Every query property must equal the tag's value; an empty query matches all tags
			// that the sourceQuery rule lets through.
			for(String k : query.getProperties().stringPropertyNames()) match &= query.getProperties().getProperty(k).equals(e.getValue().getProperty(k));
			if(match) result.add(e.getKey());
		}
		return result.isEmpty() ? null : result;
	}

	/** Tags the object with the applications of the user (his include set); the system user tags nothing. */
	public synchronized void addXplgObjMetaData(String type, String id, UserContext userContext, boolean save, boolean notify)
	{
		if(userContext == null || userContext.getUser() == null || userContext.getUser().getIncludeSet() == null) return;
		// Include-set ids that are not known tags are skipped, and adding to a Set ignores
		// repeats.
		for(String md : userContext.getUser().getIncludeSet()) if(tagged.containsKey(md)) tagged.get(md).add(key(type, id));
		if(save) save();
	}

	public synchronized void removeXplgObjectMetaData(String type, String id, UserContext userContext, boolean save)
	{
		boolean changed = false;
		// The object is untagged from every tag, whatever the user; the file is saved only when
		// something was removed.
		for(Set<String> objects : tagged.values()) changed |= objects.remove(key(type, id));
		if(changed && save) save();
	}

	/** The permissions the application tags of the object give; application tags keep no permissions here. */
	public zalmerio.eye.ModuleMemberPermissions getApptagsPermissions(String type, String id, boolean checkParents, boolean onlyEdit)
	{
		return null;
	}

	protected void save()
	{
		try
		{
			// The whole file is rebuilt from the maps on each call; a failure is only logged and
			// the in-memory changes stay.
			Document doc = XMLUtil.buildXml();
			Element root = doc.createElement("MetaDatas");
			doc.appendChild(root);
			for(Map.Entry<String, Properties> e : metaDatas.entrySet())
			{
				Element md = doc.createElement("MetaData");
				for(String k : e.getValue().stringPropertyNames()) md.setAttribute(k, e.getValue().getProperty(k));
				// Relies on tagged holding an entry for every metaDatas id, which the constructor
				// sets up together.
				for(String o : tagged.get(e.getKey()))
				{
					Element x = doc.createElement("XplgObject");
					x.setAttribute("type", o.substring(0, o.indexOf(':')));
					x.setAttribute("id", o.substring(o.indexOf(':') + 1));
					md.appendChild(x);
				}
				root.appendChild(md);
			}
			XMLUtil.saveXml(doc, new File(META_DATA_FILE));
		}
		catch(Exception e)
		{
			log.error("Failed to save " + META_DATA_FILE, e);
		}
	}
}
