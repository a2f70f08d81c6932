package zalmerio.eye.media.ext;

import lombok.Getter;
import lombok.Setter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/**
 * An account of an external media (S3...): its settings are a JSON configuration, kept in the address book as an
 * isExternal account whose classKey names the account class.
 */
public abstract class ExternalAccount extends Account
{
	public static final String ATT_IS_EXTERNAL = "isExternal";
	public static final String ATT_CLASS_KEY = "classKey";
	public static final String ATT_CONFIGURATION = "configuration";
	public static final String CONNECTION_TIMEOUT_JSON_KEY = "connectionTimeOut";

	@Getter
	@Setter
	protected String externalAccountType;
	/**
	 * This is never null: a null configuration is replaced with an empty object.
	 */
	@Getter
	protected JSONObject configuration = new JSONObject();

	@Override
	public String getType()
	{
		return externalAccountType;
	}

	public void setConfiguration(JSONObject configuration)
	{
		// init runs after every replacement, so subclasses reread their settings from the new
		// JSON.
		this.configuration = configuration != null ? configuration : new JSONObject();
		init();
	}

	/** Reads the account's settings from its JSON configuration. */
	protected void init()
	{
	}

	/** The connection timeout in ms of the configuration, -1 (none) when it sets none. */
	public long getConnectionTimeOut()
	{
		// A value that is not a whole number throws NumberFormatException. A numeric 5000 reads as
		// "5000" and gives 5000.
		return Long.parseLong(getJsonConfigurationValue(configuration, CONNECTION_TIMEOUT_JSON_KEY, "-1"));
	}

	public static String getJsonConfigurationValue(JSONObject configuration, String key, String defaultValue)
	{
		Object value = configuration != null ? configuration.get(key) : null;
		// A key present with a null value also gives the default.
		return value != null ? value.toString() : defaultValue;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		String json = XMLUtil.getAttribute(elem, ATT_CONFIGURATION, null);
		try
		{
			// A missing attribute gives an empty configuration. The parsed text must be a JSON
			// object, or the cast fails.
			setConfiguration(json != null ? (JSONObject) new JSONParser().parse(json) : null);
		}
		catch (ParseException e)
		{
			// A parse error stops loading the account, and the message includes the account's id.
			throw new IllegalArgumentException("Bad configuration of account " + getId() + ": " + e, e);
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// These three are always written, even for an empty configuration ("{}"). classKey is the
		// runtime subclass, not ExternalAccount.
		elem.setAttribute(ATT_IS_EXTERNAL, "true");
		elem.setAttribute(ATT_CLASS_KEY, getClass().getName());
		elem.setAttribute(ATT_CONFIGURATION, configuration.toJSONString());
		return elem;
	}
}
