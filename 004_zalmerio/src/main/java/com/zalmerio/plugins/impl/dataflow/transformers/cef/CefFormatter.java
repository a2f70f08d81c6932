/*
 * Renders a CefEvent as a single CEF text line. format either copies a ready-made header or builds
 * the pipe-separated header from the event's fields. It then appends extensions as space-separated
 * key=value pairs in the order the event's map yields them. Header fields, extension keys and
 * extension values each get their own escaping, and the value escape table can be replaced through
 * the setter before formatting.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CefFormatter {
    
    
    protected static final Pattern HEADER_IGNORE_PATTERN = Pattern.compile("[\r\n]"); //check headers for this characters and remove them
    protected static final Pattern HEADER_PATTERN = Pattern.compile("([|\\\\])"); //use backslash for following characters
    
    protected static final Pattern KEY_IGNORE_PATTERN = Pattern.compile("\\W"); //only allow A-Za-z0-9_
    protected static final Pattern KEY_PATTERN = Pattern.compile("="); //use backslash for those characters
    
    /**
     * Default value escapes; any character not in this table is copied unchanged. Example: a=b
     * becomes a\=b, and a line break becomes the two characters \n.
     */
    protected Map<Character, String> valueEscapeCharToString = Map.of('\r', "\\r", '\n', "\\n", '=', "\\=", '\\', "\\\\");
    
    
    protected String escapeHeaderField(String str) {
        if (str == null) return "";
        
        // Line breaks are dropped before escaping, so the pipe and backslash step sees only the
        // remaining text; for example a|b becomes a\|b.
        str = HEADER_IGNORE_PATTERN.matcher(str).replaceAll("");
        str = HEADER_PATTERN.matcher(str).replaceAll("\\\\$1");
        return str;
    }
    
    protected String escapeExtensionKey(String str) {
        if (str == null) return "";
        
        // Any character other than a letter, digit or underscore is removed, so a key such as dst
        // port becomes dstport.
        str = KEY_IGNORE_PATTERN.matcher(str).replaceAll("");
        str = KEY_PATTERN.matcher(str).replaceAll("\\\\=");
        return str;
    }
    
    protected String escapeExtensionValue(String str) {
        if (str == null) return "";
        
        str = escapeValue(str);
        return str;
    }
    
    /**
     * Builds the escaped copy lazily: sb stays null until the first character found in the table,
     * and then receives the untouched prefix. If nothing matches, the original string is returned
     * without copying. For x followed by a line break and y, sb starts as x at i = 1, then gets \n
     * and then y.
     */
    private String escapeValue(String s) {

        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i); //only one char could be replaced
            String strToUse = valueEscapeCharToString.get(c);
            if (strToUse != null) {
                sb = initializeSBIfNeeded(s, sb, i);
                sb.append(strToUse);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
    
    private StringBuilder initializeSBIfNeeded(String s, StringBuilder sb, int i) {
        if (sb == null) {
            sb = new StringBuilder();
            sb.append(s, 0, i);//initialize with no escaped content
        }
        return sb;
    }    
    
    public String format(CefEvent event) {
        StringBuilder builder = new StringBuilder();
        // A non-empty custom header is used verbatim, with no escaping and no added trailing pipe,
        // and it replaces every other header field.
        if (PluginsUtil.isNotEmpty(event.getHeader())) {
            String header = event.getHeader();
            builder.append(header);
        } else {
            builder.append("CEF:").append(event.getFormatVersion()).append("|");
            builder.append(escapeHeaderField(event.getVendor())).append("|");
            builder.append(escapeHeaderField(event.getProduct())).append("|");        
            builder.append(escapeHeaderField(event.getVersion())).append("|");        
            builder.append(escapeHeaderField(event.getId())).append("|");
            builder.append(escapeHeaderField(event.getName())).append("|");
            // Format version and severity are appended without escaping; the final pipe ends the
            // header, so extensions follow with nothing in between.
            builder.append(event.getSeverity()).append("|");
        }
        
        LinkedHashMap<String, String> extensions = event.getExtensions();
        if (extensions != null && !extensions.isEmpty()) {
            StringBuilder extensionsBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : extensions.entrySet()) {
                String key = escapeExtensionKey(entry.getKey());
                String value = escapeExtensionValue(entry.getValue());
                if (extensionsBuilder.length() > 0) {
                    extensionsBuilder.append(" ");
                }
                extensionsBuilder.append(key).append("=").append(value);
            }
            
            builder.append(extensionsBuilder);
        }
        
        return builder.toString();
    }
    
    
    public void setValueEscapeCharToString(Map<Character, String> valueEscapeCharToString) {
        this.valueEscapeCharToString = valueEscapeCharToString;
    }
    
}
