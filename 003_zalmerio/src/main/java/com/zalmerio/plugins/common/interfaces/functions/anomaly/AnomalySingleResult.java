/*
 * Holds one anomaly result: its time, values, change and change percent, confidence, threshold
 * range, expected value and description, all through plain getters and setters.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

public class AnomalySingleResult implements Serializable {
	/**
	 * With this fixed UID, adding or removing fields keeps older serialized instances readable;
	 * changing the UID makes Java deserialization reject them.
	 */
	private static final long serialVersionUID = 3160893297581208457L;
	protected long time;
	/**
	 * The array is stored and returned as given, so a caller that changes its elements changes
	 * this result too.
	 */
	protected Object[] values;
	protected double change;
	protected double changePercent;
	protected double confidence;
	protected double minThreshold;
	protected double maxThreshold;
	/**
	 * expected is a boxed Float and may be null, unlike the double fields, which default to 0.
	 */
	protected Float expected;
	protected String desc;

	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public Object[] getValues() {
		return values;
	}
	public void setValues(Object[] values) {
		this.values = values;
	}
	public double getChange() {
		return change;
	}
	public void setChange(double change) {
		this.change = change;
	}
	public double getChangePercent() {
		return changePercent;
	}
	public void setChangePercent(double changePercent) {
		this.changePercent = changePercent;
	}
	public double getConfidence() {
		return confidence;
	}
	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}
	public double getMinThreshold() {
		return minThreshold;
	}
	public void setMinThreshold(double minThreshold) {
		this.minThreshold = minThreshold;
	}
	public double getMaxThreshold() {
		return maxThreshold;
	}
	public void setMaxThreshold(double maxThreshold) {
		this.maxThreshold = maxThreshold;
	}
	public Float getExpected() {
		return expected;
	}
	public void setExpected(Float expected) {
		this.expected = expected;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
