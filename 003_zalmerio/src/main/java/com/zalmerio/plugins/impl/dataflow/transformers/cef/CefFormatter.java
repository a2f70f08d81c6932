/*
 * Renders a CefEvent as one CEF text line. The line is either the event's raw header or a header
 * built from pipe-separated fields ending in severity, followed by space-separated key=value
 * extensions. Separate escaping rules apply to header fields, extension keys and extension values,
 * and a null in any of them becomes an empty string.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.Map;
import java.util.regex.Pattern;

public class CefFormatter {

	protected static final Pattern HEADER_IGNORE_PATTERN = Pattern.compile("[\r\n]");

	protected static final Pattern HEADER_PATTERN = Pattern.compile("([|\\\\])");

	protected static final Pattern KEY_IGNORE_PATTERN = Pattern.compile("\\W");

	protected static final Pattern KEY_PATTERN = Pattern.compile("=");

	protected static final Pattern VALUE_PATTERN = Pattern.compile("([=\\\\])");

	/**
	 * Line breaks are removed before escaping, and each pipe or backslash gets a backslash in
	 * front, so "A|B" becomes "A\|B".
	 */
	protected String escapeHeaderField(String field) {

		if (field == null) {
			return "";
		}

		field = HEADER_IGNORE_PATTERN.matcher(field).replaceAll("");
		field = HEADER_PATTERN.matcher(field).replaceAll("\\\\$1");

		return field;
	}

	/**
	 * Every non-word character, '=' included, is removed first, so "src ip" becomes "srcip".
	 */
	protected String escapeExtentionKey(String key) {
		if (key == null) {
			return "";
		}

		key = KEY_IGNORE_PATTERN.matcher(key).replaceAll("");
		key = KEY_PATTERN.matcher(key).replaceAll("\\\\=");
		return key;
	}

	/**
	 * Equals signs and backslashes get a backslash in front, and line breaks become the
	 * two-character sequences \r and \n, so "a=b" plus a newline becomes "a\=b\n".
	 */
	protected String escapeExtentionValue(String value) {
		if (value == null) {
			return "";
		}

		value = VALUE_PATTERN.matcher(value).replaceAll("\\\\$1");
		value = value.replace("\r", "\\r").replace("\n", "\\n");
		return value;
	}

	public String format(CefEvent event) {
		StringBuilder builder = new StringBuilder();

		// Write header. This is just a simple check if a header is in raw format.
		if (PluginsUtil.isNotEmpty(event.getHeader())) {
			String header = event.getHeader();
			builder.append(header);
		} else {
			// The built header has the shape CEF:version|vendor|product|version|id|name|severity|,
			// and extensions follow the final pipe directly.
			builder.append("CEF:").append(event.getFormatVersion()).append("|");
			builder.append(escapeHeaderField(event.getVendor())).append("|");
			builder.append(escapeHeaderField(event.getProduct())).append("|");
			builder.append(escapeHeaderField(event.getVersion())).append("|");
			builder.append(escapeHeaderField(event.getId())).append("|");
			builder.append(escapeHeaderField(event.getName())).append("|");
			builder.append(event.getSeverity()).append("|");
		}

		// Write extensions
		Map<String, String> exts = event.getExtensions();
		if (exts != null && !exts.isEmpty()) {
			StringBuilder extsBuilder = new StringBuilder();
			// Extensions are written in the map's iteration order, with a single space placed only
			// between pairs.
			for (Map.Entry<String, String> entry : exts.entrySet()) {
				String key = this.escapeExtentionKey(entry.getKey());
				String value = this.escapeExtentionValue(entry.getValue());
				if (extsBuilder.length() > 0) {
					extsBuilder.append(" ");
				}
				extsBuilder.append(key).append("=").append(value);
			}
			builder.append(extsBuilder);
		}

		return builder.toString();
	}

	public CefEvent parse(String eventText) {
		return null;
	}
}
