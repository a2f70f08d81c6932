package zalmerio.eye.data.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One part of a name pattern, e.g. "app-{date,yyyy-MM-dd}.log": text, "*" for any text, and fields in braces
 * ({date,FORMAT} is a date in a SimpleDateFormat). getPattern gives it as a MessageFormat (one format per field).
 */
public class SubPatternParser implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String patternStr;
	private final MessageFormat pattern;
	private final Pattern regex;

	public SubPatternParser(String patternStr)
	{
		this.patternStr = patternStr;
		StringBuilder format = new StringBuilder();
		StringBuilder regex = new StringBuilder();
		int fields = 0;
		int i = 0;
		while (i < patternStr.length())
		{
			int open = patternStr.indexOf('{', i);
			int close = open == -1 ? -1 : patternStr.indexOf('}', open);
			String text = patternStr.substring(i, close == -1 ? patternStr.length() : open);
			format.append(text.replace("'", "''"));
			regex.append(Pattern.quote(text).replace("*", "\\E.*\\Q"));
			if (close == -1)
				break;
			String[] field = patternStr.substring(open + 1, close).split(",", 2);
			format.append('{').append(fields++);
			if (field[0].trim().equals("date") && field.length > 1)
				format.append(",date,").append(field[1]);
			format.append('}');
			regex.append("(.+?)");
			i = close + 1;
		}
		this.pattern = new MessageFormat(format.toString());
		this.regex = Pattern.compile(regex.toString());
	}

	public String getPatternStr()
	{
		return patternStr;
	}

	public MessageFormat getPattern()
	{
		return pattern;
	}

	/** The texts of the fields of a name of this pattern's form, in their order; null when the name has another form. */
	public String[] match(String name)
	{
		Matcher m = regex.matcher(name);
		if (!m.matches())
			return null;
		String[] values = new String[m.groupCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = m.group(i + 1);
		return values;
	}
}
