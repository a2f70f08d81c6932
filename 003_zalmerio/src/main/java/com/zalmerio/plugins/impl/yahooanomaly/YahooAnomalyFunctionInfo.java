/*
 * Holds the settings of one anomaly function: the helper that locates and reads its configuration
 * files, the algorithm functions it runs, metadata column names and three time settings.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

/**
 *  information for yahoo anomalies algorithms
 *
 */
public class YahooAnomalyFunctionInfo {
	/**
	 * The helper is held by reference, so changing its config key or meta keys changes what it
	 * later resolves.
	 */
	protected YahooAnomalyFunctionInfoHelper helper;
	
	protected YahooAnomalyAlgorithmFunction[] algorithms;
	
	
	/**
	 * All three time settings start at -1 until a setter changes them.
	 */
	protected long anomalyTimeLimited = -1;
	protected long historyTimeVerification = -1;
	protected long historyTimeVerificationSlot = -1;
	
	protected String[] metaCols;
	
	
 
	public YahooAnomalyAlgorithmFunction[] getAlgorithms() {
		return algorithms;
	}
	public void setAlgorithms(YahooAnomalyAlgorithmFunction[] algorithms) {
		this.algorithms = algorithms;
	}
	public long getAnomalyTimeLimited() {
		return anomalyTimeLimited;
	}
	public void setAnomalyTimeLimited(long anomalyTimeLimited) {
		this.anomalyTimeLimited = anomalyTimeLimited;
	}
	
	public String[] getMetaCols() {
		return metaCols;
	}
	public void setMetaCols(String[] metaCols) {
		this.metaCols = metaCols;
	}
	public YahooAnomalyFunctionInfoHelper getHelper() {
		return helper;
	}
	public void setHelper(YahooAnomalyFunctionInfoHelper helper) {
		this.helper = helper;
	}
	public long getHistoryTimeVerification() {
		return historyTimeVerification;
	}
	public void setHistoryTimeVerification(long historyTimeVerification) {
		this.historyTimeVerification = historyTimeVerification;
	}
	public long getHistoryTimeVerificationSlot() {
		return historyTimeVerificationSlot;
	}
	public void setHistoryTimeVerificationSlot(long historyTimeVerificationSlot) {
		this.historyTimeVerificationSlot = historyTimeVerificationSlot;
	}
	
}
