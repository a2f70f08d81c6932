/*
 * Wraps the metric datasets passed to an anomaly function's getFinalData.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

public class FinalAnomalyRequest implements Serializable{
	private static final long serialVersionUID = -5065979345042880958L;
	protected ZalmeRioAnomalyMetricDataSets totalMetrics;

	public ZalmeRioAnomalyMetricDataSets getTotalMetrics() {
		return totalMetrics;
	}

	public void setTotalMetrics(ZalmeRioAnomalyMetricDataSets totalMetrics) {
		this.totalMetrics = totalMetrics;
	}	
}
