package zalmerio.eye.data.log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.github.wnameless.json.flattener.JsonFlattener;

import zalmerio.eye.admin.converters.JsonZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * Builds the records of a log from the lines of its data source by the log's record pattern: literal text and columns
 * {type:name,format} (date columns parse their format, e.g. {date:Date,yyyy-MM-dd HH:mm:ss}; number columns hold a
 * number; json columns take no text of the line but the value of their key in the json of the column they refer to;
 * others text). A line the pattern matches starts a record; the lines after it that do not are added to its last column.
 */
public class PatternRecordBuilder implements LinearRecordBuilder
{
	protected final LinearDataSource dataSource;
	protected final TimeZone timeZone;
	/** Literal texts (String) and columns (ZalmerioConverter), in the order of the pattern. */
	protected final List<Object> tokens = new ArrayList<>();
	protected final List<ZalmerioConverter> columns = new ArrayList<>();

	public PatternRecordBuilder(String recordPattern, LinearDataSource dataSource, TimeZone timeZone)
	{
		this.dataSource = dataSource;
		this.timeZone = timeZone;
		int pos = 0;
		while(pos < recordPattern.length())
		{
			int open = recordPattern.indexOf('{', pos);
			// The close brace is looked for only after the open one. A '{' with no '}' after it
			// makes the rest of the pattern literal text.
			int close = open < 0 ? -1 : recordPattern.indexOf('}', open);
			if(open < 0 || close < 0)
			{
				tokens.add(recordPattern.substring(pos));
				break;
			}
			// Text between columns is literal and must occur exactly in the line.
			if(open > pos) tokens.add(recordPattern.substring(pos, open));
			String text = recordPattern.substring(open, close + 1);
			// The index counts all columns, json ones included, so a column's field keeps its
			// place in the pattern. E.g. "{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}]
			// {string:Message}" gives tokens date, " [", Level, "] ", Message.
			ZalmerioConverter column = text.startsWith("{json:") ? new JsonZalmerioConverter(text, columns.size()) : new ZalmerioConverter(text, columns.size());
			// Json columns read no text of the line, so they get no token; record() fills them
			// after the line is parsed.
			if(!(column instanceof JsonZalmerioConverter)) tokens.add(column);
			columns.add(column);
			pos = close + 1;
		}
	}

	/** The columns the pattern names, for a log whose record mask names none. */
	public MaskColumn[] createColumns()
	{
		MaskColumn[] result = new MaskColumn[columns.size()];
		for(int i = 0; i < result.length; i++)
		{
			String type = columns.get(i).getType(), name = columns.get(i).getName();
			result[i] = type.equals("date") ? new DateMask(name) : type.equals("number") ? new NumberMask(name) : new StringMask(name);
		}
		return result;
	}

	protected static String format(ZalmerioConverter column)
	{
		String format = column.getDataPattern();
		// The date format is what follows the first ";," of the data pattern, or the whole pattern
		// when there is none.
		int attrsEnd = format.indexOf(";,");
		return attrsEnd >= 0 ? format.substring(attrsEnd + 2) : format;
	}

	/** The fields of the line, or null when the pattern does not match it; the record's time is put in time[0]. */
	protected Object[] parse(String line, long[] time)
	{
		Object[] fields = new Object[columns.size()];
		int pos = 0;
		for(int i = 0; i < tokens.size(); i++)
		{
			Object token = tokens.get(i);
			if(token instanceof String)
			{
				// A literal must start exactly where the previous token ended; no white space is
				// skipped.
				if(!line.startsWith((String)token, pos)) return null;
				pos += ((String)token).length();
				continue;
			}
			ZalmerioConverter column = (ZalmerioConverter)token;
			if(column.getType().equals("date"))
			{
				SimpleDateFormat sdf = new SimpleDateFormat(format(column));
				// Strict: an out-of-range value such as month 13 fails rather than rolling over,
				// so the line starts no record.
				sdf.setLenient(false);
				sdf.setTimeZone(timeZone);
				ParsePosition pp = new ParsePosition(pos);
				Date date = sdf.parse(line, pp);
				// Parsing stops where the format ends and leaves the index there. Null means no
				// date at this place.
				if(date == null) return null;
				fields[column.getColumnIndex()] = date;
				// Only the first date column sets the record's time. A pattern with no date column
				// leaves it at -1.
				if(time[0] == -1) time[0] = date.getTime();
				pos = pp.getIndex();
				continue;
			}
			// A text or number column ends where the next literal starts, at the line end when it
			// is the last token, or at the next space when another column follows at once.
			int end;
			if(i + 1 == tokens.size()) end = line.length();
			else if(tokens.get(i + 1) instanceof String) end = line.indexOf((String)tokens.get(i + 1), pos);
			else end = line.indexOf(' ', pos) < 0 ? line.length() : line.indexOf(' ', pos);
			// The next literal does not occur after this point: the line does not match.
			if(end < 0) return null;
			String value = line.substring(pos, end);
			if(column.getType().equals("number"))
			{
				try
				{
					// The text is trimmed before parsing; text that is not a number makes the line
					// no match.
					fields[column.getColumnIndex()] = Double.valueOf(value.trim());
				}
				catch(NumberFormatException e)
				{
					return null;
				}
			}
			else fields[column.getColumnIndex()] = value;
			// Stops before the next literal, which its own token then checks.
			pos = end;
		}
		return fields;
	}

	/** The value of the json column's key (its pattern) in the json of the column it refers to (refIndex, else refName); null if none. */
	protected Object json(JsonZalmerioConverter column, Object[] fields)
	{
		int ref = column.getRefIndex();
		// Without a ref index, the column is found by its name; the first column with that name
		// wins.
		for(int i = 0; ref < 0 && i < columns.size(); i++) if(columns.get(i).getName().equals(column.getProp().getProperty("refName"))) ref = i;
		// Only text can hold json; no such column, or a non-text field, gives null.
		if(ref < 0 || !(fields[ref] instanceof String)) return null;
		try
		{
			// Flattened keys are dotted paths: {"a":{"b":1}} has key "a.b", giving "1". The
			// column's format names the key.
			Object value = JsonFlattener.flattenAsMap((String)fields[ref]).get(format(column));
			return value == null ? null : String.valueOf(value);
		}
		catch(RuntimeException e)
		{
			return null; // the column it refers to holds no json in this record
		}
	}

	protected LogRecord record(LogDataSourceResult first, Object[] fields, long time, List<String> more)
	{
		// Continuation lines go to the last column that reads text of the line; json columns are
		// passed over.
		int last = fields.length - 1;
		while(last >= 0 && columns.get(last) instanceof JsonZalmerioConverter) last--;
		if(last >= 0 && !more.isEmpty())
		{
			// E.g. "Error" with lines "at a" and "at b" becomes "Error\nat a\nat b". A date or
			// number in that column turns into text.
			StringBuilder text = new StringBuilder(String.valueOf(fields[last]));
			for(String line : more) text.append('\n').append(line);
			fields[last] = text.toString();
		}
		// Filled after the continuation lines are added, so a json column sees the full text of
		// the column it refers to.
		for(ZalmerioConverter column : columns) if(column instanceof JsonZalmerioConverter) fields[column.getColumnIndex()] = json((JsonZalmerioConverter)column, fields);
		LogRecord result = new LogRecord(fields, time, first.getDataReference());
		// The first line and the continuation lines joined by '\n', whatever line ends the files
		// had.
		StringBuilder original = new StringBuilder((String)first.getValue());
		for(String line : more) original.append('\n').append(line);
		result.setOriginalData(original.toString());
		return result;
	}

	@Override
	public LogRecord next() throws Exception
	{
		LogDataSourceResult first;
		Object[] fields = null;
		// An array, so parse can hand back the record's time beside the fields.
		long[] time = {-1};
		// lines before the first record of the log belong to no record
		while(fields == null)
		{
			if((first = dataSource.nextLogResult()) == null) return null;
			fields = parse((String)first.getValue(), time);
			if(fields != null)
			{
				List<String> more = new ArrayList<>();
				LogDataSourceResult line;
				while((line = dataSource.nextLogResult()) != null)
				{
					// A matching line starts the next record. It is stepped back over so the next
					// call reads it first.
					if(parse((String)line.getValue(), new long[]{-1}) != null)
					{
						dataSource.prevLogResult();
						break;
					}
					more.add((String)line.getValue());
				}
				return record(first, fields, time[0], more);
			}
		}
		return null;
	}

	@Override
	public LogRecord prev() throws Exception
	{
		List<String> more = new ArrayList<>();
		LogDataSourceResult line;
		// Backwards, continuation lines come before their start line. They are gathered until a
		// line matches, then reversed into file order. The position is then at the start line, so
		// next() reads the same record.
		while((line = dataSource.prevLogResult()) != null)
		{
			long[] time = {-1};
			Object[] fields = parse((String)line.getValue(), time);
			if(fields != null)
			{
				Collections.reverse(more);
				return record(line, fields, time[0], more);
			}
			more.add((String)line.getValue());
		}
		return null;
	}

	@Override
	public void goStart() throws Exception
	{
		dataSource.goStart();
	}

	@Override
	public void goEnd() throws Exception
	{
		dataSource.goEnd();
	}

	@Override
	public void goTo(DataReference ref) throws Exception
	{
		dataSource.goToByRef(ref);
	}

	@Override
	public DataReference getRef() throws Exception
	{
		return dataSource.getRef();
	}

	public LinearDataSource getLinearDataSource()
	{
		return dataSource;
	}
}
