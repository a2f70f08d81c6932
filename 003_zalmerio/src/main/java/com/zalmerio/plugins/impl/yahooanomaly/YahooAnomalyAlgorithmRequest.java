/*
 * Carries the input to an algorithm's detect call: the observed series, a sequence of timestamps,
 * and function metadata whose extra info may flag whether the data is continuous.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;
import com.yahoo.egads.data.TimeSeries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class YahooAnomalyAlgorithmRequest {

	protected ArrayList<TimeSeries> actual_metric = null;
	protected TimeSeries.DataSequence sequence = null;
	protected ZalmeRioAnomalyFunctionMeta meta;

	public ArrayList<TimeSeries> getActual_metric() {
		return actual_metric;
	}

	public void setActual_metric(ArrayList<TimeSeries> actual_metric) {
		this.actual_metric = actual_metric;
	}

	public TimeSeries.DataSequence getSequence() {
		return sequence;
	}

	public void setSequence(TimeSeries.DataSequence sequence) {
		this.sequence = sequence;
	}

	public ZalmeRioAnomalyFunctionMeta getMeta() {
		return meta;
	}

	public void setMeta(ZalmeRioAnomalyFunctionMeta meta) {
		this.meta = meta;
	}

	public boolean isContinuousData() {
		if (meta != null && meta.getExtraInfo() != null) {
			Map<String, Serializable> extraInfo = meta.getExtraInfo();
			// Missing meta, extra info or key all yield true; a stored value that is not a Boolean
			// makes this cast throw ClassCastException.
			return (Boolean) extraInfo.getOrDefault("ContinuousData", true);
		}
		return true;
	}
}
