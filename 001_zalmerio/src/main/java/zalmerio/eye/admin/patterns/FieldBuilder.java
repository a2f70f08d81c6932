package zalmerio.eye.admin.patterns;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.XMLUtil;

/**
 * Admin pattern handler: one column of a record pattern (its name, type, pattern and the zalmerio pattern built from
 * them).
 */
public abstract class FieldBuilder implements Cloneable
{
	protected static Logger log = Logger.getLogger(FieldBuilder.class);

	protected String id;
	protected String type;
	protected String name;
	protected String pattern = "";
	protected String zalmerioPattern;
	protected Properties prop;
	/** Attributes of the column other than its own, e.g. groupBy=#2;!empty */
	protected String generalAttributes;

	/** Takes the name and the general attributes of the column the converter reads. */
	public void update(ZalmerioConverter converter)
	{
		// A null converter leaves the builder unchanged. Type, pattern and prop are never taken
		// from it.
		if(converter == null) return;
		this.name = converter.getName();
		this.generalAttributes = converter.getGeneralAttributes();
	}

	/** Takes the values the admin form sent: Name and generalAttributes. */
	public void updatePatternFromMap(Map pattInfoMap)
	{
		if(pattInfoMap == null) return;
		if(pattInfoMap.containsKey("Name"))
		{
			// Form values arrive as String arrays, and only the first value is used. A missing or
			// empty array gives an empty string, and an absent key leaves the field unchanged.
			String[] values = (String[])pattInfoMap.get("Name");
			this.name = values == null || values.length == 0 ? "" : values[0];
		}
		if(pattInfoMap.containsKey("generalAttributes"))
		{
			String[] values = (String[])pattInfoMap.get("generalAttributes");
			this.generalAttributes = values == null || values.length == 0 ? "" : values[0];
		}
	}

	/** @return empty string if valid, otherwise the invalid info */
	public String validateFormat()
	{
		if(name == null || name.trim().length() == 0) return "Column name is missing";
		// A comma would end the name and a brace would end the column in the {type:name,pattern}
		// syntax.
		if(name.indexOf(',') >= 0 || name.indexOf('}') >= 0 || name.indexOf('{') >= 0) return "Column name may not hold ',', '{' or '}'";
		return "";
	}

	public void setConfiguration(Element elem)
	{
		id = XMLUtil.getAttribute(elem, "id", null);
		name = XMLUtil.getAttribute(elem, "name", null);
		// pattern defaults to an empty string; the other attributes default to null.
		pattern = XMLUtil.getAttribute(elem, "pattern", "");
		zalmerioPattern = XMLUtil.getAttribute(elem, "zalmerioPattern", null);
		generalAttributes = XMLUtil.getAttribute(elem, "generalAttributes", null);
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public String getZalmerioPattern()
	{
		return zalmerioPattern;
	}

	/**
	 * Shallow, so the copy shares prop with the original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
