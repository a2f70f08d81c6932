package com.zalmerio.plugins.impl.forwarders.log4j2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.util.NetUtils;

public class Log4j2ForwardingUtil
{
	/**
	 * Matches every character that is not an ASCII letter, so digits are replaced too.
	 */
	protected static Pattern onlyCharsPattern = Pattern.compile("[^a-zA-Z]"); 
	
	// the local hostname for the forwarders
	public static final String LOCAL_HOSTNAME = NetUtils.getLocalHostname();

	/**
	 * Keys are the exact names from Level.values(), so lookups are case-sensitive.
	 */
	protected static Map<String, Level> severityNameToLevel = new HashMap<String, Level>();
	static
	{
		for (Level value : Level.values())
		{
			severityNameToLevel.put(value.name(), value);
		}
	}
	
	/**
	 * 
	 * @param severityName the name of the severity (e.g. INFO, ERROR, etc...). This is name returned from Level.name()
	 * @param defaultSeverityName the default name (from the default severity level)
	 * @return the matching level, or the level of the default name if there is no match
	 */
	public static Level getSeverityLevel(String severityName, String defaultSeverityName)
	{
		// A null name maps to "", which has no entry, so it falls back to the default. An unknown
		// default yields null.
		return severityNameToLevel.getOrDefault(severityName == null? "" : severityName, 
				severityNameToLevel.get(defaultSeverityName));
	}

	public static String convertToOnlyChars(String src)
	{
		return convertToOnlyChars(src, "_");
	}

	public static String convertToOnlyChars(String src, String replacement)
	{
		// For example, "%d %m" with "_" becomes "_d__m".
		return onlyCharsPattern.matcher(src).replaceAll(replacement);
	}

	/**
	 * Like convertToOnlyChars, for secrets: the result names the value (a SHA-256 digest) without showing it.
	 */
	public static String convertToOnlyCharsSecure(String src)
	{
		// Null and empty both give "", so the two cannot be told apart in the result.
		if (src == null || src.isEmpty())
		{
			return "";
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(src.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		}
		catch (Exception e)
		{
			// If SHA-256 cannot be obtained, this falls back to the hex of hashCode, which is
			// short and is not a digest.
			return Integer.toHexString(src.hashCode());
		}
	}
}
