/*
 * Holds a min and max bound, set once in the constructor; either may be null.
 */
package com.zalmerio.plugins.impl.yahooanomaly.thresholds;

public class YahooThresholdValues {
	protected Float min;
	protected Float max;

	public YahooThresholdValues(Float min, Float max) {
		this.min = min;
		this.max = max;
	}
	public Float getMin() {
		return min;
	}
	public Float getMax() {
		return max;
	}
}
