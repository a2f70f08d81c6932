/*
 * Collects time-stamped metric samples and, on a final request, turns them into a single EGADS
 * TimeSeries and runs each configured detection algorithm on it, keeping only anomalies at or
 * after a computed minimum time. Settings read from prop switch on zero-filling of empty slots,
 * repeated runs over a history window slot by slot, comparison against total metrics through range
 * or average functions, merging of all results per time, and printing or logging. setInfo and
 * setProp must be called before init, because init reads info's algorithms and prop's logging
 * flags. processMetric then fills data_metrics, which getFinalData and addResults read together
 * with meta and ignoreMetricMeta.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AbstractZalmeRioAnomalyFunction;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyResults;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.FinalAnomalyRequest;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetric;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetricMeta;
import com.zalmerio.plugins.impl.yahooanomaly.total.YahooTotalAnomalyFunction;
import com.zalmerio.plugins.impl.yahooanomaly.total.YahooTotalAnomalyMetric;
import com.zalmerio.plugins.impl.yahooanomaly.total.YahooTotalAverageAnomalyFunction;
import com.zalmerio.plugins.impl.yahooanomaly.total.YahooTotalRangeAnomalyFunction;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.adm.SimpleThresholdModel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class YahooAnomalyFunction extends AbstractZalmeRioAnomalyFunction {
	
	private static final long serialVersionUID = -2839932886646600151L;
	
	/**
	 * Samples in arrival order; processMetric only appends. The list must stay an ArrayList
	 * because clone and getFinalData cast it to that type.
	 */
	protected List<ZalmeRioAnomalyMetric> data_metrics = new ArrayList<ZalmeRioAnomalyMetric>();
	
	/**
	 * These transient fields are null after deserialization until they are set again; addResults
	 * returns with no results while info is null.
	 */
	protected transient YahooAnomalyFunctionInfo info;
	protected transient Properties prop =null;
	protected transient ZalmeRioAnomalyFunctionMeta meta;
	
	/**
	 * Set to true once two consecutive samples carry unequal or missing metric meta; while false,
	 * addResults may replace info's algorithms with a config built from the first sample's meta
	 * columns.
	 */
	protected boolean ignoreMetricMeta = false;
	protected boolean printMetrics = false;
	/**
	 * Level name taken from "anomalyLogLevel"; null turns log() off, and only "error", "info" and
	 * "debug" produce output.
	 */
	protected String logMetrics =null;
	/**
	 * When true, samples are not logged as they arrive; they are dumped only once addResults finds
	 * an anomaly.
	 */
	protected boolean logMetricsOnlyOnAnomaly = true;

	public void processMetric(ZalmeRioAnomalyMetric metric) {
		// Samples without a positive time are dropped, since every later step orders and limits by
		// time.
		if (metric == null || metric.getTime() <= 0 ){
			return;
		}
		ZalmeRioAnomalyMetric lastMetric = null;
		if (data_metrics.size() > 0){
			lastMetric = data_metrics.get(data_metrics.size()-1);
		}
		// Only the immediately previous time is compared, so a repeat of an older time that
		// arrives out of order is still stored.
		if (lastMetric != null && lastMetric.getTime() == metric.getTime()){
			return;
		}
		// Once the flag is true this block is skipped, so it stays true: meta A then A leaves it
		// false, a following B sets it true for good.
		if (!ignoreMetricMeta && lastMetric != null){
			ignoreMetricMeta = false;
			if (lastMetric.getMeta() != null && metric.getMeta() != null){
				ignoreMetricMeta = ! lastMetric.getMeta().isEquals(metric.getMeta()); 
			} else {
				ignoreMetricMeta = true;
			}
		}
		data_metrics.add(metric);
		// printMetrics takes precedence; when it is set, the per-sample log line is not written.
		if (printMetrics){
			System.out.println("add metric = "+new Date(metric.getTime())+" - "+Arrays.asList(metric.getValues()));
		} else if (logMetrics != null && ! logMetricsOnlyOnAnomaly){
			log("add metric = "+new Date(metric.getTime())+" - "+Arrays.asList(metric.getValues()));
		}
	}
	
	@Override
	public void init(ZalmeRioAnomalyFunctionMeta meta) throws Exception {
		super.init(meta);
		setMeta(meta);
		
		// info must already be set here, since it is dereferenced without a null check.
		YahooAnomalyAlgorithmFunction[] algorithms = info.getAlgorithms();
		if (algorithms != null){
			for (YahooAnomalyAlgorithmFunction algorithm : algorithms) {
				if (algorithm.getAlgorithmInfo() != null){
					algorithm.getAlgorithmInfo().setMeta(meta);
				}
			}
		}
		
		if (prop != null && prop.getProperty("anomalyPrintDebug", "false").equalsIgnoreCase("true") ){
			printMetrics = true;
		}
		if (prop != null){
			logMetrics = prop.getProperty("anomalyLogLevel", null);
			if (logMetrics != null && logMetrics.trim().length() == 0){
				logMetrics = null;
			}
			if (logMetrics != null) {
				// Any value other than "false", ignoring case, keeps logging limited to runs that
				// find anomalies.
				logMetricsOnlyOnAnomaly = ! prop.getProperty("anomalyLogOnAnomalyOnly", String.valueOf(logMetricsOnlyOnAnomaly)).equalsIgnoreCase("false");
				if (! logMetricsOnlyOnAnomaly){
					log("real init anomaly with "+ new Date(meta.getDataStartTime()) + " - " + new Date(meta.getDataEndTime()) + " ,  step = "+meta.getDataStep() +" , continues = "+isContinuousData() );
				}
			}
		}
	}
	
	protected void log(String message){
		// toString gives each instance its own id in the message; a level name other than the
		// three below drops the message silently.
		String msg = "Anomaly: id = "+this.toString()+ " - "+message;
		if (this.log != null && logMetrics != null){
			if (logMetrics.equalsIgnoreCase("error")){
				this.log.error(msg);
			} else if (logMetrics.equalsIgnoreCase("info")){
				this.log.info(msg);
			} else if (logMetrics.equalsIgnoreCase("debug")){
				this.log.debug(msg);
			}
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The list is copied with ArrayList.clone, a shallow copy, so samples added to the clone
		// do not reach the original, but the metric objects themselves are shared.
		YahooAnomalyFunction result = (YahooAnomalyFunction) super.clone();
		if (this.data_metrics != null){
			result.data_metrics = (List<ZalmeRioAnomalyMetric>) ((ArrayList) this.data_metrics).clone();
		}
		if (this.logMetrics != null && ! this.logMetricsOnlyOnAnomaly){
		}
		return result;
	}
	
	
	/**
	 * Builds a list with at most one TimeSeries. A sample is kept when maxDataTime is not
	 * positive, when its time is before maxDataTime, or, for a non-continuous request, when its
	 * time equals it. Example: maxDataTime 1000 and a sample at 1000 is excluded for continuous
	 * data and included otherwise; a null request always excludes it.
	 */
	protected ArrayList<TimeSeries> createTimeSeriesList(YahooAnomalyAlgorithmRequest request, long maxDataTime){
		ArrayList<TimeSeries> actual_metric = new ArrayList<TimeSeries>();
		for (ZalmeRioAnomalyMetric metric : data_metrics) {
			if (metric == null || metric.getTime() <= 0 ){
				continue;
			}
			if (maxDataTime <= 0 || metric.getTime() < maxDataTime || (request != null && ! request.isContinuousData() && metric.getTime() <= maxDataTime) ){
				Object[] data = metric.getValues();
				
				//	taking the last value in the list
				float f = data == null || data.length <= 0 || !(data[data.length-1] instanceof Number ) ? Float.NaN : ((Number) data[data.length-1]).floatValue();
				TimeSeries series = new TimeSeries();
				// Every accepted sample goes into the first series, so the series is created only
				// once.
				if ( actual_metric.size() > 0 ){
					series = actual_metric.get(0);
				} else {
					actual_metric.add(series);
				}
				try{
					series.append(metric.getTime(), new Float(f));
				} catch (Exception e){
					if (log != null){
						log.error("Failed to process metric "+metric.getTime()+" , "+(data == null ? "": Arrays.asList(data) ));
					}
				}
			}
		}
		return actual_metric;
	}
	
	/**
	 * Returns one total function per recognised name in the comma list
	 * "anomalyTotalCalculateTypes" (default "average"), and unknown names are ignored. It returns
	 * null when there are no total metrics or when the totals never reach
	 * "anomalyCompareWithTotalMinValues" values at one time (default 10). Every function gets the
	 * same two list instances.
	 */
	protected List<YahooTotalAnomalyFunction> createTotalTimeFunctions(FinalAnomalyRequest finalRequest, long maxDataTime) {
		String totalTypes = prop == null ? "" : prop.getProperty("anomalyTotalCalculateTypes", "average");

		String[] totalCalculateTypes = totalTypes.split(",");
		if (finalRequest.getTotalMetrics() == null || totalCalculateTypes.length == 0){
			return null;
		}
		List<ZalmeRioAnomalyMetric> totalMetrics = finalRequest.getTotalMetrics().getMetrics();
		if (totalMetrics == null || totalMetrics.isEmpty()){
			return null;
		}
		
		// Totals are zero-filled under the same rules as the function's own samples.
		totalMetrics = updateDataMetricsWithZeros(totalMetrics);
		
		int minValues = Integer.parseInt( (String) prop.getOrDefault("anomalyCompareWithTotalMinValues", "10"));
		List<YahooTotalAnomalyMetric> totalList = createTotalMetricList(maxDataTime, totalMetrics, minValues );
		if (totalList ==  null){
			return null;
		}
		// A minValues of -1 means no minimum is required for the function's own samples.
		List<YahooTotalAnomalyMetric> currentTotalList = createTotalMetricList(maxDataTime, data_metrics, -1);
		
		List<YahooTotalAnomalyFunction> result = new ArrayList<YahooTotalAnomalyFunction>();
		for (String totalCalculateType : totalCalculateTypes) {
			YahooTotalAnomalyFunction func = null;
			if (totalCalculateType.equalsIgnoreCase("range")){
				func = new YahooTotalRangeAnomalyFunction(); 
			} else if (totalCalculateType.equalsIgnoreCase("average")){
				func = new YahooTotalAverageAnomalyFunction(); 
			}
			if (func != null){
				func.setDataList(currentTotalList);
				func.setTotalList(totalList);
				func.setLog(this.getLog());
				
				result.add(func);
			}
		}
		return result;
	}

	/**
	 * Groups adjacent entries with equal time into one YahooTotalAnomalyMetric, so the input must
	 * be ordered by time for a time to form a single group. maxCount is the largest group size.
	 * Example: times 1,1,1,2,2 give groups of 3 and 2 and maxCount 3, and with minValues 10 the
	 * result is null.
	 */
	protected List<YahooTotalAnomalyMetric> createTotalMetricList(long maxDataTime, List<ZalmeRioAnomalyMetric> totalMetrics, int minValues) {
		List<YahooTotalAnomalyMetric> totalList = new ArrayList<YahooTotalAnomalyMetric>();
		YahooTotalAnomalyMetric prevMetric = null;
		
		// The default of -1 leaves every group untrimmed in updateValuesWithPercentile.
		float compareWithTotalPercntile = -1;
		if (prop != null){
			compareWithTotalPercntile = Float.parseFloat( (String) prop.getOrDefault("anomalyCompareWithTotalPercentile", "-1"));
		}
		List<Float> values = new ArrayList<Float>();
		int maxCount = 0;
		for (ZalmeRioAnomalyMetric totalXpoMetric : totalMetrics) {
			if (totalXpoMetric == null || totalXpoMetric.getTime() <= 0 ){
				continue;
			}
			// Unlike createTimeSeriesList, the boundary time is always excluded here, whatever the
			// continuity setting.
			if (maxDataTime <= 0 || totalXpoMetric.getTime() < maxDataTime  ){
				Object[] data = totalXpoMetric.getValues();
				
				//	taking the last value in the list
				float f = data == null || data.length <= 0 || !(data[data.length-1] instanceof Number ) ? Float.NaN : ((Number) data[data.length-1]).floatValue();
				// metrics sharing the same time are grouped into one entry
				if (prevMetric != null && totalXpoMetric.getTime() == prevMetric.getTime() ){
					values.add(f);
				} else {
					if (prevMetric != null){
						if ( values.size() > maxCount ){
							maxCount = values.size();
						}
						prevMetric.setValues(values);
						values = new ArrayList<Float>();
						totalList.add(prevMetric);
					}
					YahooTotalAnomalyMetric metric = new YahooTotalAnomalyMetric();
					metric.setTime(totalXpoMetric.getTime());
					values.add(f);
					prevMetric =  metric;
				}
			}
		}
		if (prevMetric != null){
			if ( values.size() > maxCount ){
				maxCount = values.size();
			}
			prevMetric.setValues(values);
			totalList.add(prevMetric);
		}
		if (minValues > 0 && maxCount < minValues ){
			return null;
		}
		for (YahooTotalAnomalyMetric yahooTotalAnomalyMetric : totalList) {
			// Groups are trimmed only after maxCount is known, because the number of values kept
			// depends on it; the trimmed values move into the metric's added values and the
			// temporary list is cleared.
			List<Float> tmp = updateValuesWithPercentile(yahooTotalAnomalyMetric.getValues(), compareWithTotalPercntile,  maxCount);
			yahooTotalAnomalyMetric.addValues(tmp);
			yahooTotalAnomalyMetric.setValues(null);
		}
		return totalList;
	}
	
	
	/**
	 * Keeps the floor of percentile% of maxValues entries, but at least one. Example: percentile
	 * 50 and maxValues 10 keep 5, so a group of 8 is cut to 5, while a group of 4 is returned
	 * unchanged because 5 is not smaller than its size. Sorting reorders the caller's list in
	 * place, and the result is a subList view of it.
	 */
	protected List<Float> updateValuesWithPercentile(List<Float> values, float percentile, int maxValues) {
		if (percentile < 0 || values == null || values.isEmpty() ){
			return values;
		}
		String type = "averageRange";
		if (prop != null){
			type = prop.getOrDefault("anomalyCompareWithTotalPercentileType", type).toString();
		}
		int valuesToUse = (int) Math.floor((percentile/100) * maxValues  );
		if (valuesToUse == 0){
			valuesToUse = 1;
		}
		if(valuesToUse >= values.size()){
			return values;
		}
		// An empty type counts as "averageRange"; any other type leaves the values untouched.
		if (type.length() != 0 && !type.equalsIgnoreCase("averageRange")){
			return values;
		}
		float sum = 0;
		int index = 0;
		for (Float value : values) {
			sum += value;
		}
		final float avg = sum /values.size();
		// Sorting by difference from the mean, largest first, orders the values in descending
		// order, so the kept sublist holds the highest values.
		Collections.sort(values, new Comparator<Float>() {
			public int compare(Float o1, Float o2) {
				float r1 = o1 - avg;
				float r2 = o2 - avg;
				return r1 < r2 ? 1 : (r1 == r2 ? 0 : -1);
			}
		});
		return values.subList(0, valuesToUse);
	}
	

	// fills missing time slots between the data start and end time with zero valued metrics
	protected List<ZalmeRioAnomalyMetric> updateDataMetricsWithZeros(List<ZalmeRioAnomalyMetric> data_metrics){
		boolean addZero = false;
		if (prop != null){
			addZero = prop.getOrDefault("anomalyAddEmptySlots", "false").toString().equalsIgnoreCase("true");
		}
		if (!addZero){
			return data_metrics;
		} 
		if (! isContinuousData()){
			return data_metrics;
		}
		if (data_metrics.size() > 0 && meta != null && meta.getDataStartTime() > 0 && meta.getDataStep() > 0 ){
			long lastTime = meta.getDataStartTime();
			ArrayList<ZalmeRioAnomalyMetric> new_data_metrics = new ArrayList<ZalmeRioAnomalyMetric>();
			int i = 0;
			ZalmeRioAnomalyMetric lastMetric = data_metrics.get(i++);
			while (lastTime < meta.getDataEndTime() ){
				if (lastMetric != null && lastTime > (lastMetric.getTime()-meta.getDataStep())){
					new_data_metrics.add(lastMetric);
					lastTime = lastMetric.getTime() + meta.getDataStep();
					lastMetric = i < data_metrics.size() ? data_metrics.get(i++) : null;
				} else {
					ZalmeRioAnomalyMetric metric = new ZalmeRioAnomalyMetric();
					metric.setTime(lastTime);
					metric.setValues(new Object[] {new Float(0)});
					// Zero slots at or after the anomaly start time are flagged as new metrics,
					// like the live samples they stand in for.
					if (meta.getAnomalyStartTime() > 0 && lastTime >= meta.getAnomalyStartTime()){
						metric.setNewMetrics(true);
					} else {
						metric.setNewMetrics(false);
					}
					new_data_metrics.add(metric);
					lastTime += meta.getDataStep();
				}
			}
			// A new ArrayList is returned here, which keeps the cast in getFinalData valid.
			data_metrics = new_data_metrics;
		}
		return data_metrics;
	}

	/**
	 * First runs every algorithm over all data with the default time limits. If the history
	 * verification time is positive, it then replays addResults for each slot from the end time
	 * minus that time, aligned down to the slot, up to one slot before the end. Example: end
	 * 10000, verification 3000, slot 1000 replay at 7000 and 8000, each with anomalies limited to
	 * one slot earlier. Only replayed results that contain anomalies are added, each labelled with
	 * its slot time.
	 */
	public AnomalyResults getFinalData(FinalAnomalyRequest finalRequest) {
		AnomalyResults result = new AnomalyResults();
		
		if (! logMetricsOnlyOnAnomaly){
			log("final anomaly with "+ new Date(meta.getDataStartTime()) + " - " + new Date(meta.getDataEndTime()) 
			+ " ,  step = "+meta.getDataStep() +" , continuous " + isContinuousData() );
		}
		if (data_metrics.size() > 0){
			// The zero-filled list replaces the stored samples, so later calls see the filled
			// slots as real samples.
			data_metrics =  (ArrayList<ZalmeRioAnomalyMetric>) updateDataMetricsWithZeros(data_metrics);
			
			addResults(finalRequest, result, -1, -1, "");
			
			long historyTimeVerification = info.getHistoryTimeVerification();
			long historyTimeVerificationSlot = info.getHistoryTimeVerificationSlot();
			if (historyTimeVerification > 0 ){
				long historyMinTime = meta != null && meta.getDataEndTime() > 0 ? meta.getDataEndTime() : System.currentTimeMillis();
				if (historyMinTime > 0){
					long endTime = historyMinTime;
					historyMinTime -= historyTimeVerification;
					// Without a configured slot, the data step is used; when neither is positive,
					// no replay happens.
					if (historyTimeVerificationSlot <= 0 && meta != null){
						historyTimeVerificationSlot = meta.getDataStep();
					}
					if (historyTimeVerificationSlot > 0 ){
						endTime -= historyTimeVerificationSlot;
						historyMinTime = historyMinTime - (historyMinTime % historyTimeVerificationSlot);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						while(historyMinTime < endTime){
							AnomalyResults resultNew = new AnomalyResults();
							
							addResults(finalRequest, resultNew, historyMinTime, (historyMinTime - historyTimeVerificationSlot), "("+dateFormat.format(new Date(historyMinTime))+")");
							
							historyMinTime += historyTimeVerificationSlot;
							List<AnomalyAlgorithmResult> algorithmResults = resultNew.getAlgorithmResults();
							if (algorithmResults != null && ! algorithmResults.isEmpty()){
								for (AnomalyAlgorithmResult algorithmResult : algorithmResults) {
									if (algorithmResult.getAnomaliesResults() != null && !algorithmResult.getAnomaliesResults().isEmpty() ){
										result.addAlgoritmResult(algorithmResult);
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Needs at least "anomalyMinValues" stored samples (default 4, and an unparsable value keeps
	 * 4). It builds the series, chooses the algorithms, runs them directly and, if total metrics
	 * exist, against the totals, drops anomalies before the minimum time, and tags names with
	 * resultsName. Merging and logging then run even if an earlier step threw.
	 */
	protected void addResults(FinalAnomalyRequest finalRequest, AnomalyResults results, long maxDataTime, long anomalyTimeLimited, String resultsName) {
		try{
			if (info == null){
				return;
			}

			int minDataSize = 4;
			if (prop != null){
				try{
					minDataSize = Integer.parseInt( (String) prop.getOrDefault("anomalyMinValues", "4"));
				} catch (Exception e){
				}
			}
			if (data_metrics != null && data_metrics.size() < minDataSize){
				return;
			}
			// -1 means the end time, or the current time when there is none, aligned down to the
			// step. Example: end 10500 and step 1000 give 10000, so for continuous data a sample
			// at 10000 is not used. Without a step the value stays -1 and all samples are used.
			if (maxDataTime == -1 && this.meta != null && this.meta.getDataStep() > 0  ){
				maxDataTime = System.currentTimeMillis();
				if (this.meta.getDataEndTime() > 0){
					maxDataTime = this.meta.getDataEndTime();
				}
				maxDataTime = maxDataTime - (maxDataTime % this.meta.getDataStep());
			}
			YahooAnomalyAlgorithmRequest request = new YahooAnomalyAlgorithmRequest();
			request.setMeta(this.meta);

			
			ArrayList<TimeSeries> actual_metric = createTimeSeriesList(request, maxDataTime);
			if (actual_metric.size() == 0 || actual_metric.get(0).size() == 0){
				return;
			}
			
			YahooAnomalyAlgorithmFunction[] algorithms = info.getAlgorithms();
			
			// A clone of the helper is configured, so info's own helper keeps its keys; if
			// building the config fails, info's algorithms are used silently.
			if (! ignoreMetricMeta ) {
				if (info.getHelper() != null){
					ZalmeRioAnomalyMetricMeta meta = data_metrics.get(0).getMeta();
					if (meta != null){
						Object[] metaDataColumns = meta.getMetaDataColumns();
						if (metaDataColumns != null){
							YahooAnomalyFunctionInfoHelper helper = info.getHelper();
							try{
								helper = (YahooAnomalyFunctionInfoHelper) helper.clone();
								helper.setMetaConfigKeys(metaDataColumns);
								YahooAnomalyFunctionInfoConfigResult config = helper.createConfig();
								if (config != null && config.getAlgorithms() != null){
									algorithms = config.getAlgorithms();
								}
							} catch (Exception e){
							}
						}
					}
				}
			}
			if (algorithms != null){
				long timeLimit = info.getAnomalyTimeLimited();
				// With a time limit, the cutoff is the end time minus the limit, aligned to the
				// step. Without one, it is the anomaly start time, or -1, which turns filtering
				// off. A positive anomalyTimeLimited from a history replay overrides both.
				long anomalyMinTime = this.meta != null && this.meta.getDataEndTime() > 0 ? this.meta.getDataEndTime() : System.currentTimeMillis();
				if (timeLimit > 0){
					anomalyMinTime -= timeLimit;
					if (this.meta != null &&  this.meta.getDataStep() > 0 ){
						anomalyMinTime = anomalyMinTime - ( anomalyMinTime % this.meta.getDataStep() );
					}
				} else {
					anomalyMinTime = -1;
					if (this.meta != null &&  this.meta.getAnomalyStartTime() > 0 ){
						anomalyMinTime = this.meta.getAnomalyStartTime();
					}
				}
				if (anomalyTimeLimited > 0){
					anomalyMinTime = anomalyTimeLimited;
				}
				
				boolean runTotal = finalRequest.getTotalMetrics() != null;
				for (YahooAnomalyAlgorithmFunction algorithm : algorithms) {
					// The series is set to null after each algorithm, so the first algorithm uses
					// the series built for the emptiness check and every later one gets a newly
					// built one.
					actual_metric = actual_metric != null ? actual_metric : createTimeSeriesList(request, maxDataTime);
					request.setActual_metric(actual_metric);
					try{
						YahooAnomalyAlgorithmResponse response = algorithm.detect(request);
						if (response != null && response.getAlgorithmResult() != null){
							AnomalyAlgorithmResult algorithmResult = response.getAlgorithmResult();
							if (anomalyMinTime > 0){
								List<AnomalySingleResult> anomaliesResults = algorithmResult.getAnomaliesResults();
								if (anomaliesResults != null && !anomaliesResults.isEmpty()){
									List<AnomalySingleResult> newAnomaliesResults = new ArrayList<AnomalySingleResult>();
									for (AnomalySingleResult anomaliesResult : anomaliesResults) {
										if (anomaliesResult.getTime() >= anomalyMinTime){
											newAnomaliesResults.add(anomaliesResult);
										}
									}
									algorithmResult.setAnomaliesResults(newAnomaliesResults);
								}
							}
							if (resultsName != null && resultsName.length() > 0){
								algorithmResult.setName( algorithmResult.getName() +" "+resultsName);
							}
							results.addAlgoritmResult(algorithmResult);
						}
					} catch (Exception e){
						if (log != null){
							log.error("Failed to detect anomaly algorithm "+algorithm.getName(), e );
						}
					}
					actual_metric = null;
				}
				if (runTotal){
					// The total functions are created only after the direct algorithms have run,
					// and each one produces its own series from the data and total lists.
					List<YahooTotalAnomalyFunction> totalTimeFunctions = createTotalTimeFunctions(finalRequest, maxDataTime);
					if (totalTimeFunctions != null){
						for (YahooTotalAnomalyFunction totalTimeFunction : totalTimeFunctions) {
							actual_metric =  totalTimeFunction.processTimeSeries();
							if (actual_metric.size() == 0 || actual_metric.get(0).size() == 0){
								continue;
							}
							for (YahooAnomalyAlgorithmFunction algorithm : algorithms) {
								// As in the direct loop, each algorithm after the first gets a
								// newly produced series from the total function.
								actual_metric = actual_metric != null ? actual_metric : totalTimeFunction.processTimeSeries();
								request.setActual_metric(actual_metric);
								try{
									YahooAnomalyAlgorithmResponse response = totalTimeFunction.detect(algorithm, request);
									if (response != null && response.getAlgorithmResult() != null){
										AnomalyAlgorithmResult algorithmResult = response.getAlgorithmResult();
										if (anomalyMinTime > 0){
											List<AnomalySingleResult> anomaliesResults = algorithmResult.getAnomaliesResults();
											if (anomaliesResults != null && !anomaliesResults.isEmpty()){
												List<AnomalySingleResult> newAnomaliesResults = new ArrayList<AnomalySingleResult>();
												for (AnomalySingleResult anomaliesResult : anomaliesResults) {
													if (anomaliesResult.getTime() >= anomalyMinTime){
														newAnomaliesResults.add(anomaliesResult);
													}
												}
												algorithmResult.setAnomaliesResults(newAnomaliesResults);
											}
										}
										if (resultsName != null && resultsName.length() > 0){
											algorithmResult.setName( algorithmResult.getName() +" "+resultsName);
										}
										results.addAlgoritmResult(algorithmResult);
									}
								} catch (Exception e){
									if (log != null){
										log.error("Failed to detect total anomaly algorithm "+algorithm.getName(), e );
									}
								}
								actual_metric = null;
							}
						}
					}
					
				}
			}
		} catch (Exception e){
			if (log != null){
				log.error("Failed add anomaly results ",  e);
			}
		}
		// Replaces all results with a single result named from "anomalyMergeName" plus
		// resultsName. The anomalies in it are sorted by ascending time, and on equal confidence
		// the first one seen for a time is kept.
		if ( prop != null && prop.getOrDefault("anomalyMergeAlgorithms", "false").toString().equalsIgnoreCase("true") && results.getAlgorithmResults() != null && !results.getAlgorithmResults().isEmpty() ){
			AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
			String name = prop.getOrDefault("anomalyMergeName", "Anomaly").toString();
			
			if (resultsName != null && resultsName.length() > 0){
				name = name +" "+resultsName;
			}
			algoResult.setName(name);
			List<AnomalySingleResult> anomaliesResults = new ArrayList<AnomalySingleResult>();
			algoResult.setAnomaliesResults(anomaliesResults);
			List<AnomalyAlgorithmResult> mergeAlgorithmResults = new ArrayList<AnomalyAlgorithmResult>();
			mergeAlgorithmResults.add(algoResult);
			// keeps the anomaly with the highest confidence per time
			Map<Long, AnomalySingleResult> map = new HashMap<Long, AnomalySingleResult>();
			List<AnomalyAlgorithmResult> algorithmResults = results.getAlgorithmResults();
			for (AnomalyAlgorithmResult algorithmResult : algorithmResults) {
				List<AnomalySingleResult> innerAnomaliesResults = algorithmResult.getAnomaliesResults();
				for (AnomalySingleResult innerAnomaliesResult : innerAnomaliesResults) {
					long time = innerAnomaliesResult.getTime();
					AnomalySingleResult anomalySingleResult = map.get(time);
					if (anomalySingleResult == null || anomalySingleResult.getConfidence() < innerAnomaliesResult.getConfidence()){
						map.put(time, innerAnomaliesResult);
					}
				}
			}
			if (!map.isEmpty()){
				Collection<AnomalySingleResult> values = map.values();
				AnomalySingleResult[] anomalySingleResults = values.toArray(new AnomalySingleResult[values.size()]);
				
				Arrays.sort(anomalySingleResults, new Comparator<AnomalySingleResult>() {

					@Override
					public int compare(AnomalySingleResult o1, AnomalySingleResult o2) {
						long diff = o1.getTime()- o2.getTime();
						return (diff > 0 ? 1 : (diff < 0 ? -1 : 0 ));
					}
				});
				for (AnomalySingleResult r : anomalySingleResults) {
					anomaliesResults.add(r);
				}
			}
			results.setAlgorithmResults(mergeAlgorithmResults);
		}
		if (printMetrics || logMetrics != null){
			List<AnomalyAlgorithmResult> algorithmResults = results.getAlgorithmResults();
			if (algorithmResults != null && ! algorithmResults.isEmpty() ){
				String appendName = "";
				// prop is read without a null check here, so logging or printing needs prop set.
				boolean append = prop.getProperty("anomalyLogAppendId", "false").equalsIgnoreCase("true");
				if (append){
					String s = this.toString();
					// Only the text after the last dot of toString is appended to every result
					// name.
					int index = s.lastIndexOf(".");
					if (index >= 0){
						s = s.substring(index+1);
					}
					appendName = " ("+s+")";
				}
				// When logging is limited to anomalies, the first anomaly found triggers a single
				// dump of the header and every stored sample for this call.
				boolean writeLogAllData = ! logMetricsOnlyOnAnomaly;
				for (AnomalyAlgorithmResult algorithmResult : algorithmResults) {
					List<AnomalySingleResult> anomaliesResults = algorithmResult.getAnomaliesResults();
					algorithmResult.setName(algorithmResult.getName() + appendName);
					for (AnomalySingleResult anomaliesResult : anomaliesResults) {
						if (! writeLogAllData){
							writeLogAllData = true;
							log("final anomaly with "+ new Date(meta.getDataStartTime()) + " - " + new Date(meta.getDataEndTime()) 
							+ " ,  step = "+meta.getDataStep() +" , continues = " + isContinuousData() );

							for (ZalmeRioAnomalyMetric metric : data_metrics) {
								log("add metric = "+new Date(metric.getTime())+" - "+Arrays.asList(metric.getValues()));
							}
						}
						if (printMetrics){
							System.out.println("add anomaly = "+algorithmResult.getName()+" - "+new Date(anomaliesResult.getTime())+" - "+anomaliesResult.getDesc());
						} else if (logMetrics != null){
							log("found anomaly = "+algorithmResult.getName()+" , anomaly = "+new Date(anomaliesResult.getTime())+" , confidence "+anomaliesResult.getConfidence() +" , cause = "+anomaliesResult.getDesc() );
						}
					}
				}
			}
		}
		
	}

	/**
	 * Runs EGADS SimpleThresholdModel with a fixed "THRESHOLD" setting over every stored sample,
	 * with no time limit, on a copy of prop so the caller's Properties are not changed. Each
	 * interval found becomes a "Threshold" result holding the actual value, plus change and change
	 * percent when the value is a number. Any exception ends the method silently.
	 */
	protected void addSimpleAnomaly(Properties prop, AnomalyResults results, TimeSeries.DataSequence sequence) {
		try{
			ArrayList<TimeSeries> actual_metric = createTimeSeriesList(null, -1);
			if (actual_metric.size() == 0 || actual_metric.get(0).size() == 0){
				return;
			}
			Properties p = new Properties();
			p.putAll(prop);
			p.setProperty("THRESHOLD", "min#6,max#15");
			SimpleThresholdModel stm = new SimpleThresholdModel(p);
			stm.tune(actual_metric.get(0).data, sequence, null);

			Anomaly.IntervalSequence anomaliesstm = stm.detect(actual_metric.get(0).data, sequence);
			
			AnomalyAlgorithmResult result = new AnomalyAlgorithmResult();
			result.setName("Threshold");
			for (Anomaly.Interval interval : anomaliesstm) {
				AnomalySingleResult singleResult = new AnomalySingleResult();
				singleResult.setTime(interval.utime);
				singleResult.setValues(new Object[]{new Double(interval.actualVal.floatValue())} );
				if (interval.actualVal != null && !Float.isNaN(interval.actualVal.floatValue()) ){
					singleResult.setChange(interval.actualVal - interval.expectedVal);
					singleResult.setChangePercent(YahooAnomalyUtil.calculateChangePercent(interval.expectedVal.floatValue(), interval.actualVal.floatValue()));
				}
				String desc = "value is out of threshold "+interval.expectedVal;
				singleResult.setDesc(desc );
				result.addResult(singleResult);
			}
			results.addAlgoritmResult(result);
			
			
			
			System.out.println("size = "+actual_metric.get(0).size());
			System.out.println("minimumPeriod = "+actual_metric.get(0).minimumPeriod());
			System.out.println("mostFrequentPeriod = "+actual_metric.get(0).mostFrequentPeriod());
		} catch (Exception e){
		}
		
	}

	public Properties getProp() {
		return prop;
	}

	public void setProp(Properties prop) {
		this.prop = prop;
	}

	public YahooAnomalyFunctionInfo getInfo() {
		return info;
	}

	public void setInfo(YahooAnomalyFunctionInfo info) {
		this.info = info;
	}

	public ZalmeRioAnomalyFunctionMeta getMeta() {
		return meta;
	}

	public void setMeta(ZalmeRioAnomalyFunctionMeta meta) {
		this.meta = meta;
	}
 	
	protected boolean isContinuousData(){
		// Data counts as continuous unless meta's extra info holds "ContinuousData" set to false;
		// no meta, no extra info or a missing key all mean true.
		if (meta != null && meta.getExtraInfo() != null){
			Map<String, Serializable> extraInfo = meta.getExtraInfo();
			return (Boolean) extraInfo.getOrDefault("ContinuousData", true);
		}
		return true;
	}
}
