/*
 * Holds the time bounds, step and extra serializable values handed to an anomaly function's init.
 * Nothing checks the values: the longs start at zero and extraInfo starts at null. The getter
 * returns the stored map itself, so changes to it are seen by every holder.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.Map;

public class ZalmeRioAnomalyFunctionMeta implements Serializable{
	private static final long serialVersionUID = 6544007903669690857L;
	protected long dataStartTime;
	protected long dataEndTime;
	protected long dataStep;
	protected long anomalyStartTime;
	protected Map<String, Serializable> extraInfo;

	public long getDataStartTime() {
		return dataStartTime;
	}
	public void setDataStartTime(long dataStartTime) {
		this.dataStartTime = dataStartTime;
	}
	public long getDataEndTime() {
		return dataEndTime;
	}
	public void setDataEndTime(long dataEndTime) {
		this.dataEndTime = dataEndTime;
	}
	public long getDataStep() {
		return dataStep;
	}
	public void setDataStep(long dataStep) {
		this.dataStep = dataStep;
	}
	public long getAnomalyStartTime() {
		return anomalyStartTime;
	}
	public void setAnomalyStartTime(long anomalyStartTime) {
		this.anomalyStartTime = anomalyStartTime;
	}
	public Map<String, Serializable> getExtraInfo() {
		return extraInfo;
	}
	public void setExtraInfo(Map<String, Serializable> extraInfo) {
		this.extraInfo = extraInfo;
	}	
}
