/*
 * Runs an EGADS processing pipeline on the first series of a request. It maps each reported
 * anomaly interval back onto the matching values in dataList and collects the results into one
 * named algorithm result. Subclasses build the series to analyse from totalList and dataList in
 * processTimeSeries, and name the variant through getDescription. Each setting is read with a
 * "total." prefix first and then without it. Set dataList before detect runs: every interval with
 * time, actual and expected values is matched against it, and a null list makes detect fail and
 * return an empty response.
 */
package com.zalmerio.plugins.impl.yahooanomaly.total;

import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmFunction;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyUtil;
import com.yahoo.egads.control.ProcessableObject;
import com.yahoo.egads.control.ProcessableObjectFactory;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class YahooTotalAnomalyFunction {
	protected List<YahooTotalAnomalyMetric> totalList = null;
	protected List<YahooTotalAnomalyMetric> dataList = null;
	
	protected transient ZalmeRioLogger log;

	public List<YahooTotalAnomalyMetric> getTotalList() {
		return totalList;
	}

	public void setTotalList(final List<YahooTotalAnomalyMetric> totalList) {
		this.totalList = totalList;
	}

	public List<YahooTotalAnomalyMetric> getDataList() {
		return dataList;
	}

	public void setDataList(final List<YahooTotalAnomalyMetric> dataList) {
		this.dataList = dataList;
	}

	public ZalmeRioLogger getLog() {
		return log;
	}

	public void setLog(final ZalmeRioLogger log) {
		this.log = log;
	}

	public abstract ArrayList<TimeSeries> processTimeSeries();
	
	public String getDescription() {
		return "Total";
	}
	
	/**
	 * Any failure, including one from the pipeline, is caught and logged. The response is then
	 * returned without an algorithm result.
	 */
	public YahooAnomalyAlgorithmResponse detect(
			final YahooAnomalyAlgorithmFunction algorithm,
			final YahooAnomalyAlgorithmRequest request)
			throws Exception {
		YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();

		try {
			Properties p = new Properties();
			// A copy is passed so the pipeline cannot change the algorithm's own properties.
			p.putAll(algorithm.getProp());
			ArrayList<TimeSeries> actual_metric = request.getActual_metric();
			// Only the first series of the request is processed. An empty list throws, and the
			// throw ends in the catch below.
			ProcessableObject po = ProcessableObjectFactory.create(
					actual_metric.get(0), p);
			po.process();

			List actual = (List) po.result();
			AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
			String name = algorithm.getName();
			// For example, description "Total Range" and algorithm "olympic" give the name "Total
			// Range olympic".
			if (getDescription() != null) {
				name = getDescription() + " " + name;
			}
			algoResult.setName(name);

			for (Object obj : actual) {
				if (obj instanceof Anomaly) {
					Anomaly data = (Anomaly) obj;
					appendAnomalyResult(algorithm, algoResult, data);
				}
			}
			result.setAlgorithmResult(algoResult);
		} catch (Throwable e) {
			if (log != null) {
				log.error("Failed to detect total anomaly " + getDescription() + " - " + algorithm.getName() , e);
			}
		}

		return result;
	}
	
	/**
	 * Example: for key "anomalyConfidence", "total.anomalyConfidence" wins if it is set. Otherwise
	 * the plain key is used, and then the default. A null algorithm always gives the default.
	 */
	public String getProperty(final YahooAnomalyAlgorithmFunction algorithm, final String key, final String defaultValue) {
		if (algorithm == null) {
			return defaultValue;
		}
		String result = algorithm.getProperty("total." + key, null);
		if (result == null) {
			result = algorithm.getProperty(key, defaultValue);
		}
		return result;
	}

	protected void appendAnomalyResult(final YahooAnomalyAlgorithmFunction algorithm, final AnomalyAlgorithmResult algoResult, final Anomaly data) throws Exception {
		if (data != null) {
			Anomaly.IntervalSequence arr = data.intervals;
			if (arr != null) {				
				// All settings are read once per anomaly, not once per interval. A confidence that
				// is not a number throws out of this method.
				String descFormat = getProperty(algorithm, "anomalyDescFormat", "");
				String valueFormat = getProperty(algorithm, "anomalyValueFormat", "");
				String valueToUse = getProperty(algorithm, "anomalyValueToUse", "");				
				double confidence = Double.parseDouble(getProperty(algorithm, "anomalyConfidence", "2"));
				boolean anomalyIgnoreNegative = getProperty(algorithm,"anomalyIgnoreNegative", "false").equalsIgnoreCase("true");
				
				
				for (Object o : arr) {
					Anomaly.Interval intervalObj = (Anomaly.Interval) o;
					// Runs before the values are read, so the time, actual and expected values
					// below are the ones remapped onto dataList.
					updateAnomalyInterval(intervalObj);
					
					AnomalySingleResult singleResult = new AnomalySingleResult();

					Number time = intervalObj.utime;
					Number actualVal = intervalObj.actualVal;
					Number expectedVal = intervalObj.expectedVal;
					
					// When enabled, an interval with a negative expected value is dropped
					// entirely.
					if (anomalyIgnoreNegative) {
						if ((expectedVal != null) && (expectedVal.doubleValue() < 0)) {
							continue;
						}
					}
					
					// Both +0 and -0 compare equal to -0.0, so every zero becomes positive 0.0f,
					// and formatted output shows 0.0 rather than -0.0.
					if ((expectedVal != null) && (expectedVal.floatValue() == -0.0)) {
						expectedVal = new Float(0.0f);
					}
					
					// A time of zero or less is not copied onto the result.
					if (time.longValue() > 0) {
						singleResult.setTime(time.longValue());
					}

					Object value = null;
					// The value format gets time, actual and expected, in that order. A format
					// error is logged and the code falls back to the numeric value below.
					if (valueFormat.length() > 0) { // format value
						try {
							value = String.format(valueFormat, time, actualVal,
									expectedVal);
						} catch (Exception e) {
							if (log != null) {
								log.error("Failed to format value for total algorithm " + algorithm.getName() + " , " + valueFormat + " , " + actualVal + " , " + expectedVal);
							}
						}						
					}

					// The default is the actual value. The setting "expectedVal" or "confidence"
					// selects those instead. A null or NaN choice leaves the value null.
					if (value == null) {
						Number valueToUseObj = actualVal;
						
						if ((valueToUse != null) && (valueToUse.length() > 0)) {
							if (valueToUse.equalsIgnoreCase("expectedVal")) {
								valueToUseObj = expectedVal;
							} else if (valueToUse.equalsIgnoreCase("confidence")) {
								valueToUseObj = new Double(confidence);
							}
						}

						if ((valueToUseObj != null) && (!Double.isNaN(valueToUseObj.doubleValue()))) {
							value = new Double(valueToUseObj.doubleValue());
						}						
					}

					// Ensures the values array never holds null.
					if (value == null) {
						value = "";
					}

					singleResult.setValues(new Object[] { value });
					
					// calculate change
					if ((intervalObj.expectedVal != null) && (intervalObj.actualVal != null) && (!Float.isNaN(intervalObj.expectedVal)) && (!Float.isNaN(intervalObj.actualVal))) {
		                singleResult.setChange(intervalObj.actualVal - intervalObj.expectedVal);
		                singleResult.setChangePercent(YahooAnomalyUtil.calculateChangePercent(intervalObj.expectedVal, intervalObj.actualVal));
					}
					// end calculate change

					String desc = "";					
					// The description format gets time, actual, expected, confidence, algorithm
					// name and description, in that order. A null actual or expected throws here,
					// which is logged, and the description stays empty.
					if ((descFormat != null) && (descFormat.length() > 0)) {
						try {
							desc = String.format(descFormat, time.longValue(), actualVal.doubleValue(), expectedVal.doubleValue(), confidence, algorithm.getName(), getDescription());
						} catch (Exception e) {
							if (log != null) {
								log.error("Failed to format description for total algorithm " + algorithm.getName() + " , " + descFormat + " , " + actualVal + " , " + expectedVal + " , " + confidence);
							}
						}
					}
					singleResult.setDesc(desc);

					singleResult.setConfidence(confidence);

					algoResult.addResult(singleResult);
				}
			}
		}
	}

	/**
	 * Rewrites an interval in place using the first dataList entry with the same time whose value
	 * differs from the actual. Intervals missing time, actual or expected are left unchanged.
	 */
	protected void updateAnomalyInterval(final Anomaly.Interval interval) {
		if ((interval.utime != null) && (interval.expectedVal != null) && (interval.actualVal != null)) {
			long time = interval.utime.longValue();
			
			boolean found = false;
			for (YahooTotalAnomalyMetric totalAnomalyMetric : dataList) {
				if (time != totalAnomalyMetric.getTime()) {
					continue;
				}

				float actual = interval.actualVal.floatValue();
				// An entry whose value equals the actual is skipped. If it is the only entry at
				// that time, the not-found branch below applies.
				if (actual == totalAnomalyMetric.getValue()) {
					continue;
				}

				// With a zero data value, expected shifts by the actual. Example: actual 5 and
				// expected 7 become actual 0 and expected 2.
				if (totalAnomalyMetric.getValue() == 0.0f) {
					interval.actualVal = new Float(0.0f);
					interval.expectedVal = new Float(interval.expectedVal.floatValue() - actual);
				} else {
					// Scales expected by the same factor that maps actual onto the data value.
					// Example: actual 50, data 10 and expected 40 give a divisor of 5, so actual
					// becomes 10 and expected becomes 8.
					float divide = actual / totalAnomalyMetric.getValue();
					interval.actualVal = new Float(totalAnomalyMetric.getValue());
					interval.expectedVal = new Float(interval.expectedVal.floatValue() / divide);
				}
				found = true;
				break;
			}

			// With no usable match, actual becomes 0 and expected drops by the old actual.
			if (!found) {
				float actual = interval.actualVal.floatValue();
				interval.actualVal = new Float(0.0f);
				interval.expectedVal = new Float(interval.expectedVal.floatValue() - actual);
			}
		}
	}

}
