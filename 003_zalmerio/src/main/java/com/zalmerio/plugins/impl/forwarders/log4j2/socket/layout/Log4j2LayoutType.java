/*
 * Maps a configured layout name to one of three layout kinds, matching case-insensitively through
 * a lowercase lookup map filled once when the enum loads.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket.layout;

import java.util.HashMap;
import java.util.Map;

public enum Log4j2LayoutType {


	SYSLOG("syslog"),
	RFC5424("rfc5424"),
	PATTERN("pattern");
	

	private final String name;
	private static final Map<String, Log4j2LayoutType> inverseMap = new HashMap<String, Log4j2LayoutType>();
	

	static {

		for (final Log4j2LayoutType value : Log4j2LayoutType.values()) {
			inverseMap.put(value.name.toLowerCase(), value);
		}
	}
	
	public static Log4j2LayoutType getDefault() {
		return SYSLOG;
	}
	
	private Log4j2LayoutType(final String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public static Log4j2LayoutType getLayout(final String name) {
		// A null, empty or unknown name falls back to SYSLOG; for example "Pattern" lowercases to
		// "pattern" and yields PATTERN.
		return inverseMap.getOrDefault(name == null ? "" : name.toLowerCase(), getDefault());
	}

}
