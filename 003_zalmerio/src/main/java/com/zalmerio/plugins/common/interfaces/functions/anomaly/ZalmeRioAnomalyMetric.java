/*
 * One metric sample: an array of values with an optional time and optional column metadata.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

public class ZalmeRioAnomalyMetric implements Serializable,Cloneable {
	private static final long serialVersionUID = 7165157797796204387L;
	/**
	 * Starts true for every new instance until setNewMetrics changes it.
	 */
	protected boolean newMetrics = true;
	/**
	 * Stays -1 when built with the no-arg or values-only constructor, until setTime is called.
	 */
	protected long time = -1;
	protected Object[] values;
	protected ZalmeRioAnomalyMetricMeta meta;

	public ZalmeRioAnomalyMetric(){
	}
	public ZalmeRioAnomalyMetric(long time, Object[] values){
		this.time = time;
		this.values = values;
	}
	public ZalmeRioAnomalyMetric(Object[] values){
		this.values = values;
	}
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
	/**
	 * Shallow copy: the values array and meta object are shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public ZalmeRioAnomalyMetricMeta getMeta() {
		return meta;
	}
	public void setMeta(ZalmeRioAnomalyMetricMeta meta) {
		this.meta = meta;
	}
	public boolean isNewMetrics() {
		return newMetrics;
	}
	public void setNewMetrics(boolean newMetrics) {
		this.newMetrics = newMetrics;
	}
}
