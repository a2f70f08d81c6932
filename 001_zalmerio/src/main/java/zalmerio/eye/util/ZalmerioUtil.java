package zalmerio.eye.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/** General helpers: string replace/split, key=value lists, arrays, sizes. */
public class ZalmerioUtil
{
	/** The key=value pairs of the string, separated by the separator; values (and keys) trimmed unless keepSpaces. */
	public static Properties getPropertiesFromString(String str, String separator, boolean keepSpaces)
	{
		Properties prop = new Properties();
		if(str == null) return prop;
		for(String pair : split(str, separator))
		{
			int index = pair.indexOf('=');
			// Pairs with no "=" or with an empty key are skipped. "a=1;=2;b" gives only a=1.
			if(index <= 0) continue;
			String key = pair.substring(0, index);
			// Only the first "=" splits the pair, so "a=b=c" gives key a with value "b=c".
			String value = pair.substring(index + 1);
			prop.setProperty(keepSpaces ? key : key.trim(), keepSpaces ? value : value.trim());
		}
		return prop;
	}

	/** The key=value pairs of a ';' separated string. */
	public static Properties getPropertiesFromString(String str)
	{
		return getPropertiesFromString(str, ";", false);
	}

	/** The properties as key=value pairs separated by ';' (the form getPropertiesFromString reads). */
	public static String getStringFromProperties(Properties properties)
	{
		StringBuilder sb = new StringBuilder();
		// Keys are sorted, so the same properties always give the same string.
		for(String key : new java.util.TreeSet<>(properties.stringPropertyNames()))
		{
			if(sb.length() > 0) sb.append(';');
			sb.append(key).append('=').append(properties.getProperty(key));
		}
		return sb.toString();
	}

	public static String replaceAll(String str, String toReplace, String replacement)
	{
		return str == null ? null : Configuration.replaceAll(str, toReplace, replacement, true);
	}

	/** The parts of the string between the (literal) separator. */
	public static String[] split(String str, String separator)
	{
		if(str == null) return null;
		List<String> parts = new ArrayList<>();
		int start = 0;
		int index;
		// The separator is matched literally, not as a regex. "a;;b;" gives "a", "", "b", "".
		// Empty parts are kept, a trailing one too.
		while((index = str.indexOf(separator, start)) >= 0)
		{
			parts.add(str.substring(start, index));
			start = index + separator.length();
		}
		parts.add(str.substring(start));
		return parts.toArray(new String[0]);
	}

	public static String[] concatArrays(String[] a, String[] b)
	{
		// When one array is null, the other array itself is returned, not a copy.
		if(a == null) return b;
		if(b == null) return a;
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** File locks are off when the property zalmerioFileLock.disableLocks is true. */
	public static boolean isDisableLocks()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerioFileLock.disableLocks", false);
	}

	/** Whether the local port can be bound for the protocol ("tcp" or "udp"). */
	public static boolean isPortAvailable(int port, String protocol)
	{
		try
		{
			// Any protocol other than "udp" (any case) is checked as TCP. The port is bound and
			// released at once, so the answer holds only at the moment of the check.
			if("udp".equalsIgnoreCase(protocol))
				new java.net.DatagramSocket(port).close();
			else
				new java.net.ServerSocket(port).close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static String formatSize(long bytes)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double size = bytes;
		int unit = 0;
		// The size is divided by 1024 until it is below 1024 or reaches TB. 1536 gives "1.50 KB";
		// 1023 gives "1023 B". The decimal mark follows the default locale.
		while(size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format("%.2f %s", size, units[unit]);
	}

	private static final Pattern ENV_VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/** Replaces each ${NAME} by the environment variable NAME (else the system property NAME); unknown names stay. */
	public static String replaceWithEnvVariables(String path)
	{
		if(path == null) return null;
		Matcher m = ENV_VARIABLE.matcher(path);
		StringBuilder sb = new StringBuilder();
		while(m.find())
		{
			// The environment is tried before system properties. m.group() is the fallback, so an
			// unknown name keeps its "${NAME}" text.
			String value = System.getenv(m.group(1));
			if(value == null) value = System.getProperty(m.group(1), m.group());
			// quoteReplacement keeps a "$" or "\" in the value from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The value given per GB of RAM, for the RAM this JVM may still use. */
	public static long calculateValuePerFreeGBRam(long valuePerGB)
	{
		Runtime rt = Runtime.getRuntime();
		// The usable RAM is max - (total - free). With max 4 GB, total 2 GB and free 1 GB, that is
		// 3 GB; a valuePerGB of 100 gives 300. The fraction is cut off.
		return (long)(valuePerGB * ((rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / (1024.0 * 1024 * 1024)));
	}

	/** The value given per GB of RAM, for the most RAM this JVM may use. */
	public static long calculateValuePerMaxGBRam(long valuePerGB)
	{
		return (long)(valuePerGB * (Runtime.getRuntime().maxMemory() / (1024.0 * 1024 * 1024)));
	}

	/**
	 * The index that splits a count of ordered values at the percentile: the values before it are the lower part; -1
	 * when the percentile is not in (0, 100].
	 */
	public static long percentile(long count, double percentile)
	{
		if(percentile <= 0 || percentile > 100)
			return -1;
		// Rounded up: a count of 10 at 95 gives ceil(9.5) = 10, and a count of 0 gives 0.
		return (long)Math.ceil(count * percentile / 100);
	}

	/** The text with the regular-expression special characters escaped by a backslash. */
	public static String updateRegExpSpecialChars(String text)
	{
		StringBuilder sb = new StringBuilder();
		for(char c : text.toCharArray())
		{
			// The backslash is in the list, so an existing backslash is doubled as well: a\.b
			// becomes a\\\.b.
			if("\\.[]{}()*+?^$|".indexOf(c) != -1) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		// Formatter treats a byte as unsigned for %x, so -1 gives "ff". Every byte gives exactly
		// two digits.
		for(byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** The schedule of the operation as shown to users: its cron expressions, null when it has none. */
	public static String convertSchedulerCronToDisplayFormatWithScheduler(XpoScheduledOperation schedOp)
	{
		return convertSchedulerCronToDisplayFormat(schedOp);
	}

	public static String convertSchedulerCronToDisplayFormat(XpoScheduledOperation schedOp)
	{
		List<String> crons = new ArrayList<>();
		for(XpoCronTrigger trigger : schedOp.getTriggers()) crons.add(trigger.getCronExpression());
		// The expressions are joined in trigger order. No triggers gives null, not "".
		return crons.isEmpty() ? null : String.join(", ", crons);
	}
}
