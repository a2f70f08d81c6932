/*
 * A column parser for json columns that names the json-specific attributes, so the base
 * constructor keeps them out of the general attributes. It also reads them back, typed, with
 * defaults.
 */
package zalmerio.eye.admin.converters;

/** Reads a json column of a record pattern: {json:name,refIndex=N;isFlattenArrays=true;maxNumOfItemsInArray=50;,pattern}. */
public class JsonZalmerioConverter extends ZalmerioConverter
{
	public JsonZalmerioConverter(String zalmerioPattern, int columnIndex)
	{
		super(zalmerioPattern, columnIndex);
	}

	@Override
	protected boolean isOwnAttribute(String key)
	{
		// Attributes listed here still go into prop, but are left out of getGeneralAttributes.
		return key.equals("refIndex") || key.equals("refName") || key.equals("isFlattenArrays") || key.equals("maxNumOfItemsInArray")
				|| key.equals("maxNumOfJsonTreeDepth");
	}

	/** The earlier column the json is read from, -1 for none. */
	public int getRefIndex()
	{
		// A value that is not a number throws NumberFormatException on each call.
		return Integer.parseInt(prop.getProperty("refIndex", "-1"));
	}

	public boolean isFlattenArrays()
	{
		return Boolean.parseBoolean(prop.getProperty("isFlattenArrays", "false"));
	}

	public int getMaxNumOfItemsInArray()
	{
		// Defaults to -1 when the attribute is absent.
		return Integer.parseInt(prop.getProperty("maxNumOfItemsInArray", "-1"));
	}

	public int getMaxJsonTreeDepth()
	{
		// The attribute key is maxNumOfJsonTreeDepth, and it defaults to 0 when absent.
		return Integer.parseInt(prop.getProperty("maxNumOfJsonTreeDepth", "0"));
	}
}
