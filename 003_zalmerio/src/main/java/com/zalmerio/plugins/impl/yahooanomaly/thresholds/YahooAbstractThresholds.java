/*
 * Holds the inputs shared by the threshold calculators: a config and the observed and expected
 * series. Callers set these, call tune so the subclass can learn from the series, and then call
 * computeThresholds for each point. Subclasses supply both of those steps.
 */
package com.zalmerio.plugins.impl.yahooanomaly.thresholds;

import com.yahoo.egads.data.TimeSeries.DataSequence;

import java.util.Properties;

public abstract class YahooAbstractThresholds {
	protected Properties config;
	protected DataSequence observedSeries = null;
	protected DataSequence expectedSeries = null;

	public Properties getConfig() {
		return config;
	}

	public void setConfig(final Properties config) {
		this.config = config;
	}

	public DataSequence getObservedSeries() {
		return observedSeries;
	}

	public void setObservedSeries(final DataSequence observedSeries) {
		this.observedSeries = observedSeries;
	}

	public DataSequence getExpectedSeries() {
		return expectedSeries;
	}

	public void setExpectedSeries(final DataSequence expectedSeries) {
		this.expectedSeries = expectedSeries;
	}
	
	/**
	 * The default check always passes. Subclasses may override it to reject their setup.
	 */
	public boolean verify() {
		return true;
	}

	public abstract void tune();
	public abstract YahooThresholdValues computeThresholds(float obs_val, float pred_val);
}
