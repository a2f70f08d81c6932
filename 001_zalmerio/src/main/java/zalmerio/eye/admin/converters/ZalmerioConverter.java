package zalmerio.eye.admin.converters;

import java.util.Properties;

/**
 * Reads one column of a record pattern: {type:name,attribute=value;attribute2;,pattern}. The attributes before ";,"
 * are kept as properties; the rest is the column's own pattern.
 */
public class ZalmerioConverter
{
	protected String zalmerioPattern;
	protected int columnIndex;
	protected String type;
	protected String name;
	protected String dataPattern = "";
	protected Properties prop = new Properties();
	protected String generalAttributes = "";

	/**
	 * e.g. "{json:body,refIndex=2;x;,.*}" gives type "json", name "body" and dataPattern
	 * "refIndex=2;x;,.*". It also gives prop refIndex=2 and x="", and general attributes "x" when
	 * refIndex is an own attribute.
	 */
	public ZalmerioConverter(String zalmerioPattern, int columnIndex)
	{
		this.zalmerioPattern = zalmerioPattern;
		this.columnIndex = columnIndex;
		String body = zalmerioPattern.trim();
		// The pattern must be braced and hold a ':'; otherwise IllegalArgumentException is thrown.
		if(!body.startsWith("{") || !body.endsWith("}") || body.indexOf(':') < 0) throw new IllegalArgumentException("Not a column pattern: " + zalmerioPattern);
		body = body.substring(1, body.length() - 1);
		type = body.substring(0, body.indexOf(':'));
		body = body.substring(type.length() + 1);
		// The name ends at the first comma, so a name cannot hold one. Without a comma, the rest
		// is all name and the pattern is empty.
		int comma = body.indexOf(',');
		name = comma < 0 ? body : body.substring(0, comma);
		dataPattern = comma < 0 ? "" : body.substring(comma + 1);
		// Attributes are parsed only when ";," occurs, and dataPattern keeps them either way. An
		// attribute without '=' is stored with an empty value.
		int attrsEnd = dataPattern.indexOf(";,");
		if(attrsEnd >= 0)
		{
			StringBuilder general = new StringBuilder();
			for(String attr : dataPattern.substring(0, attrsEnd).split(";"))
			{
				if(attr.isEmpty()) continue;
				int eq = attr.indexOf('=');
				String key = eq < 0 ? attr : attr.substring(0, eq);
				prop.setProperty(key, eq < 0 ? "" : attr.substring(eq + 1));
				// isOwnAttribute runs during construction, before subclass fields are set, so
				// overrides must not read them.
				if(!isOwnAttribute(key)) general.append(general.length() > 0 ? ";" : "").append(attr);
			}
			generalAttributes = general.toString();
		}
	}

	/** Attributes this type of column reads itself; the others are general attributes. */
	protected boolean isOwnAttribute(String key)
	{
		return false;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	/** The column pattern after the name: attributes closed with ";," then the pattern. */
	public String getDataPattern()
	{
		return dataPattern;
	}

	public String getZalmerioPattern()
	{
		return zalmerioPattern;
	}

	public Properties getProp()
	{
		return prop;
	}

	public String getGeneralAttributes()
	{
		return generalAttributes;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}
}
