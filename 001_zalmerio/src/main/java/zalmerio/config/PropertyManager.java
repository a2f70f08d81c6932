/*
 * Takes the property file path from the first Properties element, keeping the default otherwise,
 * and resolves relative paths against the root. Three files are layered into a fresh Properties
 * that then replaces the old set. Getters trim values, and the typed getters turn missing or
 * unparsable values into the caller's default.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The system properties of ZalmeRio (the Properties element of Zalmerio.xml names the properties file, by default
 * conf/general/ZalmerioPropDef.properties). The file is read over "file.defaults" and "file.custom", as the data
 * upgrade reads them; typed getters fall back to the given default.
 */
public class PropertyManager implements XmlCofingFile
{
	public static final String PROPERTIES_TAG = "Properties";
	public static final String PATH_ATT = "path";
	public static final String DEFAULT_PATH = "conf/general/ZalmerioPropDef.properties";

	protected Properties properties = new Properties();
	protected String path = DEFAULT_PATH;

	public void setConfiguration(Element zalmerioElem)
	{
		NodeList list = zalmerioElem.getElementsByTagName(PROPERTIES_TAG);
		if(list.getLength() > 0)
		{
			String p = ((Element)list.item(0)).getAttribute(PATH_ATT);
			// An empty or absent path attribute keeps the current path, which starts as
			// DEFAULT_PATH.
			if(p != null && p.length() > 0) path = p;
		}
		File f = new File(path);
		// Absolute paths are used as they are; relative ones are appended to the root path by
		// plain concatenation.
		setConfiguration(f.isAbsolute() ? path : Configuration.ZALMERIO_ROOT_PATH + path);
	}

	public void setConfiguration(String filePath)
	{
		Properties prop = new Properties();
		// The order sets precedence: each load overwrites keys already present, so for a key in
		// all three files the plain file's value wins over ".custom", which wins over ".defaults".
		// Missing files are skipped.
		load(prop, filePath + ".defaults");
		load(prop, filePath + ".custom");
		load(prop, filePath);
		// The new set replaces the old one whole, so keys that are absent from all three files are
		// dropped.
		properties = prop;
	}

	protected void load(Properties prop, String filePath)
	{
		File f = new File(filePath);
		if(!f.isFile()) return;
		try(InputStream in = new FileInputStream(f))
		{
			prop.load(in);
		}
		catch(Exception e)
		{
			Logger.getLogger(PropertyManager.class).error("Failed to load properties file " + f.getAbsolutePath(), e);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(PROPERTIES_TAG);
		// Only the path is written back; the property values themselves are not put into the XML.
		elem.setAttribute(PATH_ATT, path);
		return elem;
	}

	public String getProperty(String key)
	{
		String value = properties.getProperty(key);
		// Trimmed so spaces around a value in the file do not reach callers; a value of only
		// spaces becomes "".
		return value != null ? value.trim() : null;
	}

	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	public boolean getPropertyAsBoolean(String key)
	{
		return getPropertyAsBoolean(key, false);
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		// A missing or blank value gives the default; any other text that is not "true", ignoring
		// case, gives false.
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	public int getPropertyAsInt(String key, int defaultValue)
	{
		try
		{
			// A missing key makes parseInt fail, so it also falls back; "12 " is already trimmed
			// to 12, while "1.5" gives the default.
			return Integer.parseInt(getProperty(key));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public long getPropertyAsLong(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong(getProperty(key));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public double getPropertyAsDouble(String key, double defaultValue)
	{
		try
		{
			return Double.parseDouble(getProperty(key));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public String[] getPropertyAsStringArray(String key, String defaultValue)
	{
		// The default applies only when the key is absent, so a key present with an empty value
		// gives an empty array; "a, b ,c" becomes "a", "b", "c".
		String value = getProperty(key, defaultValue);
		if(value == null || value.isEmpty()) return new String[0];
		String[] values = value.split(",");
		for(int i = 0; i < values.length; i++) values[i] = values[i].trim();
		return values;
	}
}
