package zalmerio.eye.util;

import org.json.simple.parser.JSONParser;

/** JSON helpers. */
public class JSONUtil
{
	/** The JSON text as json-simple objects (JSONObject, JSONArray, String, Number, Boolean), or null if not JSON. */
	public static Object objectify(String json)
	{
		try
		{
			return new JSONParser().parse(json);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
