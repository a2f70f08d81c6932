/*
 * Pairs the two outputs of the helper's createConfig: merged default properties and the algorithm
 * functions that initialized without error, in config order.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import java.util.Properties;

public class YahooAnomalyFunctionInfoConfigResult {
	protected Properties defaultProp = null;

	protected YahooAnomalyAlgorithmFunction[] algorithms;

	public Properties getDefaultProp() {
		return defaultProp;
	}

	public void setDefaultProp(Properties defaultProp) {
		this.defaultProp = defaultProp;
	}

	public YahooAnomalyAlgorithmFunction[] getAlgorithms() {
		return algorithms;
	}

	public void setAlgorithms(YahooAnomalyAlgorithmFunction[] algorithms) {
		this.algorithms = algorithms;
	}

}
