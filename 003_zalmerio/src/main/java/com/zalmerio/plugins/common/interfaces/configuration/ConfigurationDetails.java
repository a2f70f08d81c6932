/*
 * Holds the settings a subpart is initialized with. The file type is fixed at construction because
 * it has no setter, while directory, raw content, cache path and module type can change through
 * setters. PluginDataFlowComponentFactory reads the type and content to decide whether to parse
 * JSON.
 */
package com.zalmerio.plugins.common.interfaces.configuration;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

public class ConfigurationDetails
{
	private ConfigurationFileType type;
	private String configurationDir;
	private String cachePath;
	private String content;
	/**
	 * No constructor sets this, so it stays null until setZalmeRioModuleType is called.
	 */
	private ZalmeRioModuleType zalmeRioModuleType;
	
	/**
	 * Leaves directory, content, cache path and module type null until they are set.
	 */
	public ConfigurationDetails(ConfigurationFileType type)
	{
		this.type = type;
	}
	
	public ConfigurationDetails(String configurationDir, String content, ConfigurationFileType type, String cachePath)
	{
		this.type = type;
		this.configurationDir = configurationDir;
		this.content = content;
		this.cachePath = cachePath;
	}
	
	/**
	 * Same as the four-argument constructor, but cachePath stays null.
	 */
	public ConfigurationDetails(String configurationDir, String content, ConfigurationFileType type)
	{
		this.type = type;
		this.configurationDir = configurationDir;
		this.content = content;
	}
	
	public ConfigurationFileType getType() {
		return type;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getConfigurationDir() {
		return configurationDir;
	}

	public void setConfigurationDir(String configurationDir) {
		this.configurationDir = configurationDir;
	}

	public ZalmeRioModuleType getZalmeRioModuleType() {
		return zalmeRioModuleType;
	}

	public void setZalmeRioModuleType(ZalmeRioModuleType zalmeRioModuleType) {
		this.zalmeRioModuleType = zalmeRioModuleType;
	}


}
