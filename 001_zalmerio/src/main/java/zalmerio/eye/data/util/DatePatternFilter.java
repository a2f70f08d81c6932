/*
 * Matches a name against a sub-pattern, then parses the text of each date field strictly with that
 * field's own format; a name of another form, or any date field that fails, is rejected.
 */
package zalmerio.eye.data.util;

import java.io.Serializable;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/** Accepts a name of a sub-pattern's form whose date fields are real dates in the field's format. */
public class DatePatternFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean accept(SubPatternParser parser, String name)
	{
		String[] values = parser.match(name);
		if (values == null)
			return false;
		Format[] formats = parser.getPattern().getFormatsByArgumentIndex();
		for (int i = 0; i < values.length && i < formats.length; i++)
		{
			if (formats[i] instanceof SimpleDateFormat)
			{
				// Works on a copy so that setLenient does not change the pattern's shared format.
				// With strict parsing and the full-length check, a month of 13 or trailing text
				// after the date fails.
				SimpleDateFormat dateFormat = (SimpleDateFormat) ((SimpleDateFormat) formats[i]).clone();
				dateFormat.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				if (dateFormat.parse(values[i], position) == null || position.getIndex() != values[i].length())
					return false;
			}
		}
		return true;
	}
}
