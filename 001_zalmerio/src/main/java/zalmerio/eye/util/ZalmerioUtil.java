package zalmerio.eye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZalmerioUtil
{
	private static final Pattern ENV_VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/** Replaces each ${NAME} by the environment variable NAME (else the system property NAME); unknown names stay. */
	public static String replaceWithEnvVariables(String path)
	{
		if(path == null) return null;
		Matcher m = ENV_VARIABLE.matcher(path);
		StringBuilder sb = new StringBuilder();
		while(m.find())
		{
			String value = System.getenv(m.group(1));
			if(value == null) value = System.getProperty(m.group(1), m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
