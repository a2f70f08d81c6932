/*
 * Reads one column of a search event and extracts text from it with a regular expression. It
 * returns null when the event, regex, column data or match is missing. The column query and the
 * compiled pattern are built on first use and then reused.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * Output of the part of a column that a regular expression finds: its first group, or the whole match when the
 * expression has no group.
 */
public class KiteworksRuleRegexOutput extends KiteworksRuleOutput {

	public static final String TYPE = "regex";

	protected String regex;

	private Pattern pattern;

	private SearchDataMetaQuery metaQuery;

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
		// Clears the cached pattern so the next lookup compiles the new expression.
		this.pattern = null;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected Object getData(SearchDataModelEvent searchDataModelEvent) {
		if (searchDataModelEvent == null || regex == null) {
			return null;
		}
		if (metaQuery == null) {
			metaQuery = new SearchDataMetaQuery(column);
		}
		Object data = searchDataModelEvent.getDataByMeta(metaQuery);
		if (data == null) {
			return null;
		}
		if (pattern == null) {
			pattern = Pattern.compile(regex);
		}
		// Non-string data is matched through String.valueOf, and find takes the first match
		// anywhere. Example: (\d+) on "a 42 b 7" yields "42".
		Matcher matcher = pattern.matcher(String.valueOf(data));
		if (!matcher.find()) {
			return null;
		}
		return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
	}
}
