/*
 * Default function that stores each non-null metric it receives and returns an empty
 * AnomalyResults from getFinalData whatever the request holds.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

public class DefaultZalmeRioAnomalyFunction extends AbstractZalmeRioAnomalyFunction{
	private static final long serialVersionUID = 7601897172079999520L;
	protected ZalmeRioAnomalyMetricDataSets metricsSets;

	public DefaultZalmeRioAnomalyFunction(){
		metricsSets = new ZalmeRioAnomalyMetricDataSets(); 
	}

	@Override
	public void processMetric(ZalmeRioAnomalyMetric metric) {
		if(metric != null){
			metricsSets.addMetric(metric);	
		}	
	}
	@Override
	public AnomalyResults getFinalData(FinalAnomalyRequest request) {
		AnomalyResults result = new AnomalyResults();
		return result;
	}
	/**
	 * Gives the clone its own metric datasets, so metrics added after cloning stay with one copy;
	 * the datasets clone also clones each stored metric.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DefaultZalmeRioAnomalyFunction result = (DefaultZalmeRioAnomalyFunction)super.clone();
		if(metricsSets != null){
			result.metricsSets = (ZalmeRioAnomalyMetricDataSets)metricsSets.clone();
		}
		return result;
	}
}
