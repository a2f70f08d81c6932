/*
 * Keeps compiled Patterns keyed by their regex text in a ConcurrentHashMap, so repeated lookups
 * reuse one Pattern. getMatcher returns a new Matcher on every call.
 */
package com.zalmerio.plugins.impl.simpleplugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexCache {
	private Map<String, Pattern> regexToPattern;

	public RegexCache() {
		this.regexToPattern = new ConcurrentHashMap<>();
	}

	private static class InstanceHolder {
		private static final RegexCache instance = new RegexCache();
	}

	public RegexCache getInstance() {
		return RegexCache.InstanceHolder.instance;
	}

	public Matcher getMatcher(String regex, String text) {
		Pattern pattern = getPattern(regex);
		return pattern.matcher(text);
	}

	/**
	 * Between get and put, two threads may compile the same regex, and the later put wins. An
	 * invalid regex throws and is not cached.
	 */
	public Pattern getPattern(String regex) {
		Pattern pattern = regexToPattern.get(regex);
		if (pattern == null) {
			pattern = Pattern.compile(regex);
			regexToPattern.put(regex, pattern);
		}
		return pattern;
	}
}
