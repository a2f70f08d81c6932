/*
 * Gathers (time, value) events into one time series, then at the end trains a moving average
 * forecast on it and prints how the forecast compares with the data. processEventData appends to
 * the series; doFinal, reached through getFinalData, loads properties from fixed local files,
 * predicts over the series range plus seven more days and hands the result to verifyResults.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.functions.complex.AbstractComplexFunction;
import com.zalmerio.plugins.impl.yahooanomaly.forecast.ForecastMovingAverageModel;
import com.zalmerio.plugins.impl.yahooanomaly.forecast.YahooAnomalyForecastModel;
import com.yahoo.egads.data.TimeSeries;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class YahooAnomalyComplexFunction extends AbstractComplexFunction {

	private static final long serialVersionUID = -2839932886646600151L;
	protected ArrayList<TimeSeries> actual_metric = new ArrayList<TimeSeries>();

	@Override
	public void processEventData(Object[] data) {
		if (data.length >= 2) {
			// Non-numeric columns become time -1 and value NaN rather than skipping the event;
			// events with fewer than two columns are ignored.
			long time = data[0] instanceof Number ? ((Number) data[0]).longValue() : -1;
			float f = data[1] instanceof Number ? ((Number) data[1]).floatValue() : Float.NaN;
			TimeSeries ts = new TimeSeries();
			// Entry 0 is the one series every event goes into; each call then adds that same
			// object to the list again.
			if (actual_metric.size() > 0) {
				ts = actual_metric.get(0);
			}
			try {
				ts.append(time, new Float(f));
			} catch (Exception e) {
				e.printStackTrace();
			}
			actual_metric.add(ts);
		}
	}

	@Override
	public void doFinal() {
		try {
			testforecast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testforecast() {
		try {
			System.out.println("testforecast");
			String configFile = "C:\\workspace\\git\\ZalmerioPlugins\\plugins\\com\\zalmerio\\anomaly\\YahooAnomaly\\templates\\sample_config.ini";
			InputStream is = new FileInputStream(configFile);
			Properties p = new Properties();

			p.load(is);
			is.close();

			configFile = "C:\\workspace\\git\\ZalmerioPlugins\\external\\Yahoo\\YahooAnomaly\\tests\\inputs\\forecast\\defaults.json";
			 
			is = new FileInputStream(configFile);
			Properties p1 = new Properties();

			p1.load(is);
			is.close();

			p.setProperty("WINDOW_SIZE", "1");
			YahooAnomalyForecastModel model = (YahooAnomalyForecastModel) new ForecastMovingAverageModel(p);
			model.train(this.actual_metric.get(0).data);

			// Timestamps are in milliseconds: 604800000 is seven days past the last point and
			// 86400000 a one-day step.
			TimeSeries.DataSequence sequence = new TimeSeries.DataSequence(actual_metric.get(0).startTime(),
					actual_metric.get(0).lastTime() + 604800000, 86400000L);
			
			sequence.setLogicalIndices(actual_metric.get(0).startTime(), 86400000L);
			model.predict(sequence);

			verifyResults(sequence, this.actual_metric.get(0).data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean verifyResults(TimeSeries.DataSequence computed, TimeSeries.DataSequence actual) {
		// Averages the absolute error over the computed points; points past the end of the actual
		// data are only printed as forecasts. With an empty computed sequence the 0/0 division
		// gives NaN and the check returns false.
		int num_tests = computed.size();
		int expected_size = actual.size();
		float precision = (float) 1e-6;

		float error = 0;
		for (int i = 0; i < num_tests; i++) {

			if (i >= expected_size) {
				System.out.println("compute " + new Date(computed.get(i).time) + " - " + computed.get(i).value);
				continue;
			}

			error += Math.abs(computed.get(i).value - actual.get(i).value);
			System.out.println("change " + new Date(computed.get(i).time) + " - " + actual.get(i).value + " , "
					+ (actual.get(i).value - computed.get(i).value));

		}
		error /= num_tests;

		System.out.println("verify " + error);

		if (error <= 5.15299e6) {
			return true;
		}

		return false;
	}

	@Override
	public Object getFinalData() {
		this.doFinal();
		return new Long(0);
	}

}
