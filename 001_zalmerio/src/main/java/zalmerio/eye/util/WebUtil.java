package zalmerio.eye.util;

import zalmerio.config.Configuration;

/** Web helpers. */
public class WebUtil
{
	/** The base URL of this server: the configured one (baseUrl), else http://localhost on the default HTTP port. */
	public static String createDefaultBaseURL()
	{
		String baseUrl = Configuration.getInstance().getBaseURL();
		if(baseUrl != null && !baseUrl.isEmpty()) return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return "http://localhost:" + Configuration.getInstance().getDefaultHttpPort();
	}

	/** The text with the HTML special characters as entities; quotes too if encodeQuotes. */
	public static String doHTMLEncoding(String text, boolean encodeQuotes)
	{
		if(text == null) return null;
		// "&" is replaced first, because replacing it after the others would turn "&lt;" into
		// "&amp;lt;".
		String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return encodeQuotes ? s.replace("\"", "&quot;").replace("'", "&#39;") : s;
	}
}
