package com.zalmerio.plugins.impl.yahooanomaly.total;

import java.util.List;

/**
 * Values of one time slot: the raw values while they are collected, then their sum and count
 */
public class YahooTotalAnomalyMetric {
	protected long time;
	protected List<Float> values;
	protected float value = 0;
	protected int count = 0;

	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public List<Float> getValues() {
		return values;
	}
	public void setValues(List<Float> values) {
		this.values = values;
	}
	/**
	 * Adds to the running sum and count, not to values. Nulls and NaN are skipped, and a null list
	 * does nothing. For example, [1, NaN, 2] adds 3 to value and 2 to count.
	 */
	public void addValues(List<Float> values) {
		if (values == null) {
			return;
		}
		for (Float v : values) {
			if (v != null && !Float.isNaN(v)) {
				value += v;
				count++;
			}
		}
	}
	public float getValue() {
		return value;
	}
	public int getCount() {
		return count;
	}
}
