/*
 * Kinds of configuration content; the plugin factory parses only JSON.
 */
package com.zalmerio.plugins.common.interfaces.configuration;

public enum ConfigurationFileType {
	JSON, XML, File, EMPTY,
	DEFAULT;

	}
