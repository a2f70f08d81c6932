/*
 * Base for one anomaly detection algorithm: subclasses implement detect, mapping a request to a
 * response, and may override the no-op init. The helper in this package sets log and info before
 * calling init, and name and property lookups read through that info.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;

import java.util.Properties;

public abstract class YahooAnomalyAlgorithmFunction {
	protected YahooAnomalyAlgorithmInfo algorithmInfo;
	
	protected String name;
	
	protected Properties prop = null;
	
	protected ZalmeRioLogger log;
	
	
	 public Properties getProp(){
		// Reads from the attached info; with none set, a new empty Properties comes back.
		return algorithmInfo == null ? new Properties() : algorithmInfo.getProp();
	}
	public void setProp(Properties prop) {
		this.prop = prop;
	}
	public String getName() {
		return algorithmInfo == null ? "" : algorithmInfo.getName();
	}
	
	public String getProperty(String key, String defaultValue) {
		return algorithmInfo == null || algorithmInfo.getProp() == null ? defaultValue : algorithmInfo.getProp().getProperty(key, defaultValue);
	}
	public YahooAnomalyAlgorithmInfo getAlgorithmInfo() {
		return algorithmInfo;
	}
	public void setAlgorithmInfo(YahooAnomalyAlgorithmInfo algorithmInfo) {
		this.algorithmInfo = algorithmInfo;
	}
	
	public abstract YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception;
	
	public void init() throws Exception {
	}
	
	public ZalmeRioLogger getLog() {
		return log;
	}
	public void setLog(ZalmeRioLogger log) {
		this.log = log;
	}
	
}
