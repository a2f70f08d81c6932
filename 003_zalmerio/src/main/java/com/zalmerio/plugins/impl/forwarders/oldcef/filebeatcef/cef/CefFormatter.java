/*
 * Formats a CefEvent into a CEF text line, escaping header fields, extension keys and values in
 * separate ways. format either uses a prebuilt header as it stands or joins the escaped header
 * fields with pipes, then appends the extensions as space-separated key=value pairs.
 */
package com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.cef;

import java.util.Map;
import java.util.regex.Pattern;

import zalmerio.eye.util.StringUtil;

public class CefFormatter {
	protected static final Pattern HEADER_IGNORE_PATTERN = Pattern.compile("[\r\n]");
	
	protected static final Pattern HEADER_PATTERN = Pattern.compile("([|\\\\])");
	
	
	protected static final Pattern KEY_IGNORE_PATTERN = Pattern.compile("\\W");
	protected static final Pattern KEY_PATTERN = Pattern.compile("=");
	
	protected static final Pattern VALUE_PATTERN = Pattern.compile("([=\\\\])");
	
	protected String escapeHeaderField(String str) {
		if (str == null) {
			return "";
		} else {
			// Line breaks are removed, then pipes and backslashes get a backslash: "a|b" becomes
			// "a\|b"; null becomes an empty string.
			str = HEADER_IGNORE_PATTERN.matcher(str).replaceAll("");
			str = HEADER_PATTERN.matcher(str).replaceAll("\\\\$1");
			return str;
		}
	}
	
	protected String escapeExtentionKey(String str) {
		if (str == null) {
			return "";
		} else {
			// Every character other than letters, digits and underscore is removed, so "src ip"
			// becomes "srcip".
			str = KEY_IGNORE_PATTERN.matcher(str).replaceAll("");
			str = KEY_PATTERN.matcher(str).replaceAll("\\\\=");
			return str;
		}		
	}
	
	protected String escapeExtentionValue(String str) {
		if (str == null) {
			return "";
		} else {
			// Equals signs and backslashes get a backslash, and CR and LF turn into the
			// two-character texts \r and \n, so each value stays on one line.
			str = VALUE_PATTERN.matcher(str).replaceAll("\\\\$1");
			str = str.replace("\r", "\\r").replace("\n", "\\n");
			return str;
		}		
	}
	
	
	
	public String format(CefEvent event) {
		StringBuilder builder = new StringBuilder();
		
		// A non-empty prebuilt header is appended unchanged, with no escaping and no separator
		// added.
		if (StringUtil.isNotEmpty(event.getHeader())) {
			String header = event.getHeader();
			builder.append(header);
		} else {
			builder.append("CEF:").append(event.getFormatVersion()).append("|");
			builder.append(escapeHeaderField(event.getVendor())).append("|");
			builder.append(escapeHeaderField(event.getProduct())).append("|");
			builder.append(escapeHeaderField(event.getVersion())).append("|");
			builder.append(escapeHeaderField(event.getId())).append("|");
			builder.append(escapeHeaderField(event.getName())).append("|");
			builder.append(event.getSeverity()).append("|");
		}
		Map<String, String> extentions = event.getExtentions();
		if (extentions != null && !extentions.isEmpty()) {
			StringBuilder extentionsBuilder = new StringBuilder();
			// Pairs come out in the map's iteration order, separated by single spaces.
			for (Map.Entry<String, String> entry: extentions.entrySet()) {
				String key = escapeExtentionKey(entry.getKey());
				String value = escapeExtentionValue(entry.getValue());
				
				if (extentionsBuilder.length() > 0) {
					extentionsBuilder.append(" ");
				}
				extentionsBuilder.append(key).append("=").append(value);
			}
			builder.append(extentionsBuilder.toString());
		}
		
		return builder.toString();
	}
	
	
	public CefEvent parse(String eventText) {
		return null;
	}

	
}
