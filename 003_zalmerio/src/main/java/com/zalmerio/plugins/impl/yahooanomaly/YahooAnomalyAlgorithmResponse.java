/*
 * Wraps the result of an algorithm's detect call in a single settable field.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;

public class YahooAnomalyAlgorithmResponse {
	protected AnomalyAlgorithmResult algorithmResult;

	public AnomalyAlgorithmResult getAlgorithmResult() {
		return algorithmResult;
	}

	public void setAlgorithmResult(AnomalyAlgorithmResult algorithmResult) {
		this.algorithmResult = algorithmResult;
	}

}
