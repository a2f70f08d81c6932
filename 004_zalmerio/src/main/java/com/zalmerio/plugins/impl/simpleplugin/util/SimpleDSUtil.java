package com.zalmerio.plugins.impl.simpleplugin.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDSUtil {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as not empty.
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String removePrefix(String s, String prefix) {
        // Removes the prefix once, from the start only. For example, ("/api/x", "/api") gives
        // "/x". Neither argument may be null.
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    public static String ucFirst(String s) {
        // Null and "" are returned as they are. Only the first character changes.
        return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String toUTF8(String s) throws UnsupportedEncodingException {
        // Form encoding: a space becomes "+", not "%20".
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * url-encodes each part of the value that matches the given regex.
     */
    public static String encodeString(String value, String regex) {
        if (value == null || regex == null) {
            return value;
        }
        // StringBuffer, because it is what appendReplacement takes.
        StringBuffer result = new StringBuffer();
        Matcher m = Pattern.compile(regex).matcher(value);
        while (m.find()) {
            try {
                // quoteReplacement keeps "$" and "\" in the encoded text literal. For example,
                // value "a b" with regex " " gives "a+b".
                m.appendReplacement(result, Matcher.quoteReplacement(toUTF8(m.group())));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        // Copies the text after the last match; with no match the value comes back unchanged.
        m.appendTail(result);
        return result.toString();
    }

    /**
     * makes a value safe to use as a regex replacement; a missing value is replaced by nothing.
     */
    public static String escapeSpecialChar(String s) {
        // Null becomes "" so a missing value removes the matched text instead of failing.
        return s == null ? "" : Matcher.quoteReplacement(s);
    }

    /**
     * applies a string function (contains - the default, equals, startsWith, endsWith, regex) to the content and value.
     */
    public static boolean applyStringFunc(String funcName, String content, String value) {
        // A null content or value is never a match, for every function.
        if (content == null || value == null) {
            return false;
        }
        if (funcName == null) {
            return content.contains(value);
        }
        switch (funcName) {
            case "equals":
                return content.equals(value);
            case "startsWith":
                return content.startsWith(value);
            case "endsWith":
                return content.endsWith(value);
            case "regex":
                // Compiled on each call and matched anywhere in content, not the whole of it.
                // Every function is case-sensitive.
                return Pattern.compile(value).matcher(content).find();
            // An unknown name falls back to contains, as null does.
            default:
                return content.contains(value);
        }
    }

    /**
     * finds the first object whose code (if it names one) is the given code and whose identifier (if it names one)
     * is found in the content by the object's string function.
     */
    public static Map<String, String> findMatchingObjectByIdentifier(List<Map<String, String>> objects,
                                                                     String identifierKey, String funcKey,
                                                                     String content, String code, String codeKey) {
        // Objects are tried in list order and the first match wins. Elements must not be null.
        if (objects == null) {
            return null;
        }
        for (Map<String, String> object : objects) {
            String objectCode = object.get(codeKey);
            // An object naming no code accepts any code. One naming a code accepts only that code.
            if (objectCode != null && !objectCode.equals(code)) {
                continue;
            }
            String identifier = object.get(identifierKey);
            // Without an identifier, an object matches on its code alone. With neither code nor
            // identifier, it never matches.
            if (identifier == null ? objectCode != null : applyStringFunc(object.get(funcKey), content, identifier)) {
                return object;
            }
        }
        return null;
    }

    public static Map<String, String> toStringMap(Map<String, Object> map) {
        // Null values stay null. The order of the source map is not kept. The map itself must not
        // be null.
        Map<String, String> result = new HashMap<>();
        map.forEach((key, value) -> result.put(key, value == null ? null : value.toString()));
        return result;
    }
}
