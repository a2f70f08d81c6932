/*
 * Rewrites an event's result text from a configured template filled with the event's column
 * values. `init` reads the template, the placeholder style and delimiters, a literal replacement
 * map, a default for null columns, and whether the template embeds the previous result;
 * `transform` relies on these fields, so `init` must run first. For each event, `transform` builds
 * a name-to-value map with `getColToValueMap` and substitutes placeholders using the routine
 * chosen by `formatterType`. It then applies the literal replacements, then inserts the old
 * result, and stores the text as the new result.
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringSubstitutor;
import org.json.simple.JSONObject;

public class FormatTransformer extends TransformDataFlowComponent
{
	/** Pattern for columns. First group is the column name.	 */
	public static Pattern DEFAULT_COLUMN_PATTERN = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");

	/**
	 * These delimiters start as JAVA's and are reset by `init` according to the chosen type and
	 * configuration.
	 */
	protected String variablePrefix = FormatterType.JAVA.prefix;
	protected String variableSuffix = FormatterType.JAVA.suffix;

	protected FormatterType formatterType = FormatterType.JAVA;

	/**
	 * While the template stays "%s", `transform` returns the event untouched.
	 */
	protected String format = DEFAULT_STRING_FORMAT;
	/**
	 * Null means `transform` skips the literal replacement pass.
	 */
	protected Map<String, String> replaceValues = null;

	protected String defaultNonExistingColumnValue = "";
	/**
	 * Computed in `init` from whether the template contains `XPLG_RESULT_KEY`.
	 */
	protected boolean shouldReplacePrevResult = false;

	public final static String FORMATTER_TYPE_JSON_KEY = "formatterType";

	public final static String XPLG_RESULT_KEY = "[XPLG_RESULT_KEY]";

	public final static String DEFAULT_EMPTY_COL_VALUE_JSON_KEY = "defaultEmptyColValue";

	public final static String FORMAT_JSON_KEY = "format";

	public final static String VALUES_JSON_KEY = "values";

	public final static String DEFAULT_STRING_FORMAT = "%s";

	public final static String VARIABLE_PREFIX_JSON_KEY = "varPrefix";

	public final static String VARIABLE_SUFFIX_JSON_KEY = "varSuffix";

	private enum FormatterType
	{

		/**
		 * JAVA placeholders look like "[column.host]"; APACHE and XPLG both use "${host}" and
		 * differ only in which substitution routine `transform` calls.
		 */
		JAVA("[column.", "]"), APACHE("${", "}"), XPLG("${", "}");

		final String prefix;
		final String suffix;

		FormatterType(String prefix, String suffix)
		{
			this.prefix = prefix;
			this.suffix = suffix;
		}
	}



	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest)
	{
		DataFlowComponentInitResponse initResponse = super.init(initRequest);

		if (!initResponse.isOK())
		{
			return initResponse;
		}

		JSONObject conf = initRequest.getConf();
		JsonConfHandler confHandler = new JsonConfHandler(conf);

		format = confHandler.get(FORMAT_JSON_KEY, format);

		// The configured name is upper-cased before lookup, so "apache" selects APACHE; a name
		// matching no constant makes `valueOf` throw, and nothing here catches it.
		formatterType = FormatterType.valueOf(confHandler.get(FORMATTER_TYPE_JSON_KEY, formatterType.name()).toUpperCase());

		if (formatterType == FormatterType.XPLG)
		{
			variablePrefix = FormatterType.XPLG.prefix;
			variableSuffix = FormatterType.XPLG.suffix;
		}

		// For JAVA the configured delimiters fall back to the current field values; for other
		// types they fall back to that type's own delimiters.
		if (formatterType == FormatterType.JAVA)
		{
			variablePrefix = confHandler.get(VARIABLE_PREFIX_JSON_KEY, variablePrefix);
			variableSuffix = confHandler.get(VARIABLE_SUFFIX_JSON_KEY, variableSuffix);
		}
		else
		{
			variablePrefix = confHandler.get(VARIABLE_PREFIX_JSON_KEY, formatterType.prefix);
			variableSuffix = confHandler.get(VARIABLE_SUFFIX_JSON_KEY, formatterType.suffix);
		}

		replaceValues = confHandler.get(VALUES_JSON_KEY, replaceValues);
		defaultNonExistingColumnValue = confHandler.get(DEFAULT_EMPTY_COL_VALUE_JSON_KEY, defaultNonExistingColumnValue);

		shouldReplacePrevResult = format.contains(XPLG_RESULT_KEY);

		return initResponse;
	}



	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request)
	{
		DataFlowEvent event = request.getEvent();

		// With the plain "%s" template, neither the literal replacements nor the previous-result
		// insertion runs.
		if (DEFAULT_STRING_FORMAT.equals(format))
		{
			return DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
		}

		Object result = event.getResult();

		// A null result is left as is, but the event is still passed on with cloning.
		if (result != null)
		{
			String resultStr = result.toString();

			String formattedResult = format;

			// The map is built only when the template holds the prefix, which avoids the extractor
			// calls otherwise; XPLG matching itself always uses "${...}" through
			// `DEFAULT_COLUMN_PATTERN`.
			if (formattedResult.contains(variablePrefix))
			{
				Map<String, String> map = getColToValueMap(request, event);

				switch (formatterType)
				{
					case XPLG:
					{
						formattedResult = replaceWithPlaceholders(formattedResult, map);
						break;
					}
					case JAVA:
					{
						formattedResult = replaceJava(formattedResult, map);
						break;
					}
					case APACHE:
					{
						formattedResult = replaceApache(formattedResult, map);
						break;
					}
				}

			}

			// Runs after substitution, so it also rewrites text that came from column values;
			// entries apply in the map's iteration order.
			if (replaceValues != null)
			{
				for (Map.Entry<String, String> entry : replaceValues.entrySet())
				{
					String from = entry.getKey();
					String to = entry.getValue();
					formattedResult = formattedResult.replace(from, to);
				}
			}

			// Done last, so the old result is not touched by column substitution or literal
			// replacement; template "[XPLG_RESULT_KEY] on [column.host]" with result "boot" and
			// host "h1" gives "boot on h1".
			if (shouldReplacePrevResult)
			{
				formattedResult = formattedResult.replace(XPLG_RESULT_KEY, resultStr);
			}

			event.setResult(formattedResult);
		}
		return DataFlowApplyResponse.continueWithCloning(request.getEvent());
	}



	private Map<String, String> getColToValueMap(DataFlowApplyRequest request, DataFlowEvent event)
	{
		DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
		List<String> allColumnNames = dataExtractor.getAllColumnNames(event);

		Map<String, String> map = new HashMap<>();

		allColumnNames.forEach(colName ->
			{

				Object dataByColumnName = dataExtractor.getDataByColumnName(event, colName);
				if (dataByColumnName == null)
				{
					// With the default empty string, a placeholder for a null column disappears
					// from the output instead of reading "null".
					dataByColumnName = defaultNonExistingColumnValue;
				}
				map.put(colName, String.valueOf(dataByColumnName));
			});

		JSONObject exts = dataExtractor.getExts(event);

		if (exts != null)
		{
			map.putAll(exts);
		}

		JSONObject ftypes = dataExtractor.getFtypes(event);
		if (ftypes != null)
		{
			for (Object key : ftypes.keySet())
			{
				String ftypeName = String.valueOf(key);
				String colName = String.valueOf(ftypes.get(ftypeName));
				String dataByColumnName = map.get(colName);
				if (dataByColumnName != null)
				{
					map.put(ftypeName, dataByColumnName);
				}
			}
		}

		return map;
	}



	/**
	 * Plain literal replacement of prefix+name+suffix for each map entry; "[column.aa]" with aa to
	 * "xx" becomes "xx", and placeholders with no matching key remain in the text.
	 */
	private String replaceJava(String formattedResult, Map<String, String> replacementMap)
	{
		for (Map.Entry<String, String> entry : replacementMap.entrySet())
		{
			String colName = entry.getKey();
			String value = entry.getValue();

			formattedResult = formattedResult.replace(variablePrefix + colName + variableSuffix, value);
		}
		return formattedResult;
	}



	private String replaceApache(String formattedResult, Map<String, String> map)
	{
		// When both delimiters are empty, the substitutor's own default "${" and "}" are used
		// instead.
		if (PluginsUtil.isEmpty(variablePrefix) && PluginsUtil.isEmpty(variableSuffix))
		{
			return StringSubstitutor.replace(formattedResult, map);
		}
		return StringSubstitutor.replace(formattedResult, map, variablePrefix, variableSuffix);
	}



	/**
	 * Placeholders whose key is missing or whose map is null become empty strings.
	 */
	private String replaceWithPlaceholders(String message, Map<String, String> map)
	{
		if (message == null)
		{
			return null;
		}

		if (!message.contains(FormatterType.XPLG.prefix))
		{
			return message;
		}

		StringBuilder sb = new StringBuilder();
		Matcher m = DEFAULT_COLUMN_PATTERN.matcher(message);
		while (m.find())
		{
			// This is the first group in the pattern
			String key = m.group(1);
			String replaceTo = map == null ? null : map.get(key);
			if (replaceTo == null)
			{
				replaceTo = "";
			}

			// Quoting keeps "$" and "\" in values literal instead of being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replaceTo));
		}
		m.appendTail(sb);
		return sb.toString();
	}



	public String getName()
	{
		return "format";
	}



	/**
	 * Prints a sample substitution with the JAVA delimiters through `StringSubstitutor`.
	 */
	public static void main1(String[] args)
	{
		System.out.println(StringSubstitutor.replace("before [column.aa] after", Map.of("aa", "xx"), "[column.", "]"));
	}



	/**
	 * Times 10,000,000 substitutions of a sample text with `StringSubstitutor` and then with
	 * `replaceWithSystemPlaceholders`, printing elapsed milliseconds and how many results
	 * contained "text1".
	 */
	public static void main(String[] args)
	{
		String prefix = "${";

		prefix = "[column.";

		// for ${...}
		String suffix = "}";

		// for [column....]
		suffix = "]";

		String source = "Text: [" + prefix + "text" + suffix + "] " + "Number: [" + prefix + "number" + suffix + "] " + "Text again: [" + prefix + "text" + suffix + "] ";

		Map<String, String> map =
			new HashMap<>(
				Map.of("text", "tt",
					"number", "42"));

		for (int i = 0; i < 20; i++)
		{
			source += "text [" + prefix + "text" + i + suffix + "] ";
			map.put("text" + i, "res" + i);
		}

		int errors = 0;
		int reps = 10_000_000;

		StringSubstitutor ss = new StringSubstitutor(map)
			.setVariablePrefix(prefix)
			.setVariableSuffix(suffix);

		long start = System.currentTimeMillis();

		for (int i = 0; i < reps; i++)
		{
			String res = ss.replace(source);
			if (res.contains("text1"))
			{
				errors++;
			}
		}

		System.out.println(System.currentTimeMillis() - start + " millisec " + errors);

		errors = 0;

		COLUMN_PATTERN = Pattern.compile("\\[column.([^\\[\\]]+)\\]");

		start = System.currentTimeMillis();

		{
			for (int i = 0; i < reps; i++)
			{
				String res = replaceWithSystemPlaceholders(source, map);
				if (res.contains("text1"))
				{
					errors++;
				}
			}

		}

		System.out.println(System.currentTimeMillis() - start + " millisec " + errors);
	}



	public static Pattern COLUMN_PATTERN = Pattern.compile("\\[column.([^\\[\\]]+)\\]");

	/**
	 * Returns the message unchanged unless it contains "${"; otherwise replaces each
	 * "[column.name]" match with the map value, or with an empty string when the value is missing.
	 */
	public static String replaceWithSystemPlaceholders(String message, Map<String, String> replacementMap)
	{
		if (message == null)
		{
			return null;
		}

		if (!message.contains("${"))
		{
			return message;
		}

		StringBuilder sb = new StringBuilder();
		Matcher m = COLUMN_PATTERN.matcher(message);
		while (m.find())
		{
			// This is the first group in the pattern
			String key = m.group(1);
			String replaceTo = replacementMap == null ? null : replacementMap.get(key);
			if (replaceTo == null)
			{
				replaceTo = "";
			}

			m.appendReplacement(sb, replaceTo);
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
