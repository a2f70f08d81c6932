/*
 * Holds a list of anomaly metrics that starts empty and that callers read, replace or extend; the
 * object copies itself deeply through clone.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZalmeRioAnomalyMetricDataSets implements Cloneable, Serializable{
	protected List<ZalmeRioAnomalyMetric> metrics;

	public ZalmeRioAnomalyMetricDataSets(){
		metrics = new ArrayList<ZalmeRioAnomalyMetric>();
	}

	public List<ZalmeRioAnomalyMetric> getMetrics() {
		return metrics;
	}
	public void setMetrics(List<ZalmeRioAnomalyMetric> metrics) {
		this.metrics = metrics;
	}
	public void addMetric(ZalmeRioAnomalyMetric metric){
		metrics.add(metric);
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone shares the list reference, so a new list is built from a clone of each
		// metric; null clones are dropped, and a null list stays null in the copy.
		ZalmeRioAnomalyMetricDataSets result = (ZalmeRioAnomalyMetricDataSets)super.clone();
		if(metrics != null){
			result.metrics = new ArrayList<ZalmeRioAnomalyMetric>();
			for(ZalmeRioAnomalyMetric metric : metrics){
				metric = (ZalmeRioAnomalyMetric)metric.clone();
				if(metric != null){
					result.metrics.add(metric);
				}
			}
		}
		return result;
	}

}
