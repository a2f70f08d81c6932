/*
 * Holds the settings of one configured anomaly algorithm as plain mutable fields. Every field is
 * null until its setter is called, and nothing is checked or defaulted.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;

import java.util.Properties;

/**
 * Describes one configured algorithm: its entry in the algorithms file and its merged properties
 */
public class YahooAnomalyAlgorithmInfo {
	protected String id;
	protected String name;
	protected String type;
	/**
	 * getProp returns this same object, so a caller's changes to it show up here.
	 */
	protected Properties prop;
	protected ZalmeRioAnomalyFunctionMeta meta;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Properties getProp() {
		return prop;
	}
	public void setProp(Properties prop) {
		this.prop = prop;
	}
	public ZalmeRioAnomalyFunctionMeta getMeta() {
		return meta;
	}
	public void setMeta(ZalmeRioAnomalyFunctionMeta meta) {
		this.meta = meta;
	}
}
