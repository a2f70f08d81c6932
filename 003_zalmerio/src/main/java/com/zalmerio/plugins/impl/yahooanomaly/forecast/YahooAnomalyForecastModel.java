/*
 * Adapts an OpenForecast model to a TimeSeries sequence, numbering slots by position rather than
 * by time stamp. train labels the observed values 0, 1, 2… on the "x" variable, builds a fresh
 * model through the subclass's createForecastModel and initialises it on them. predict then asks
 * the model for positions 0 to size-1 of a sequence and writes each result back into that slot.
 * train must run before predict, which otherwise throws.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import com.yahoo.egads.data.TimeSeries;

import java.util.Iterator;
import java.util.Properties;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;

/**
 * Forecasts a series with an OpenForecast model: the slots are numbered by their index ("x"),
 * the model is trained on the observed values and then fills the expected value of every slot of a sequence.
 */
public abstract class YahooAnomalyForecastModel {
	protected static final String INDEX_VARIABLE = "x";

	protected Properties config;
	protected ForecastingModel forecaster;
	protected long period = -1;

	public YahooAnomalyForecastModel(Properties config) {
		this.config = config;
	}

	protected abstract ForecastingModel createForecastModel();

	public void train(TimeSeries.DataSequence data) throws Exception {
		DataSet observed = new DataSet();
		for (int i = 0; i < data.size(); i++) {
			DataPoint dp = new Observation(data.get(i).value);
			dp.setIndependentValue(INDEX_VARIABLE, i);
			observed.add(dp);
		}
		observed.setTimeVariable(INDEX_VARIABLE);
		forecaster = createForecastModel();
		forecaster.init(observed);
	}

	public void predict(TimeSeries.DataSequence sequence) throws Exception {
		if (forecaster == null) {
			throw new IllegalStateException("The forecast model is not trained");
		}
		DataSet required = new DataSet();
		for (int i = 0; i < sequence.size(); i++) {
			// The 0.0 is replaced by the forecast; only the index set below ties each result back
			// to its slot.
			DataPoint dp = new Observation(0.0);
			dp.setIndependentValue(INDEX_VARIABLE, i);
			required.add(dp);
		}
		forecaster.forecast(required);
		Iterator<DataPoint> it = required.iterator();
		while (it.hasNext()) {
			DataPoint dp = it.next();
			int i = (int) dp.getIndependentValue(INDEX_VARIABLE);
			sequence.get(i).value = (float) dp.getDependentValue();
		}
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}
}
