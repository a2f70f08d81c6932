package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import java.io.Serializable;

/**
 * Represents anomaly detection function for specific anomaly operation.
 * Metrics are passed to processMetric and the results are collected by getFinalData.
 * @see ZalmeRioAnomalyFunctionMeta
 * @see AnomalyResults
 * @see FinalAnomalyRequest
 *
 */
public interface ZalmeRioAnomalyFunction {
	public void init(ZalmeRioAnomalyFunctionMeta meta) throws Exception;
	public void processMetric(ZalmeRioAnomalyMetric metric);
	public AnomalyResults getFinalData(FinalAnomalyRequest request);
	public boolean isMerge();
	public void mergeFunction(Object functionObject);
	/**
	 * Paired with updateFromFunctionSerialiaze. The abstract base returns the function itself and
	 * ignores updates.
	 */
	public Serializable getFunctionSerialiaze() throws Exception;
	public void updateFromFunctionSerialiaze(Serializable serialized) throws Exception;
	/**
	 * The abstract base returns a shallow clone; subclasses that keep state copy it themselves.
	 */
	public Object cloneFunction() throws CloneNotSupportedException;
}
