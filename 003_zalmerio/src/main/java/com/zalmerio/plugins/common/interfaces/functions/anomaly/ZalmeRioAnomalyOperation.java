package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * Represents specific anomaly operation, which creates ZalmeRioAnomalyFunction instances.
 * @see ZalmeRioAnomalyFunction
 *
 */
public interface ZalmeRioAnomalyOperation extends PluginSubpart{
	/**
	 * The parameter string's format is left to each implementation.
	 */
	public void updateParameters(String parameters) throws Exception;
	/**
	 * Factory method for function instances of this operation.
	 */
	public ZalmeRioAnomalyFunction createFunction() throws Exception;
	public String getName();
}
