/*
 * Runs a fixed threshold check over the first time series of a request and converts each flagged
 * interval into a result entry. detect copies the plugin properties, falls back to a built-in
 * THRESHOLD value when none is configured, and builds a SimpleThresholdModel from them. It then
 * tunes and runs that model on the series data, maps every returned interval to an
 * AnomalySingleResult named "Threshold", and prints a few series statistics to standard output.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmFunction;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.adm.SimpleThresholdModel;

import java.util.ArrayList;
import java.util.Properties;

public class YahooAnomalyThresholdAlgorithm extends YahooAnomalyAlgorithmFunction {


    @Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception {
        YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();

        try {
            // Works on a copy, so the default threshold added below never ends up in the shared
            // plugin properties.
            Properties p = new Properties();
            p.putAll(this.prop);
            // A configured THRESHOLD always wins; the built-in string is used only when the key is
            // missing.
            if (p.getProperty("THRESHOLD") == null) {
                p.setProperty("THRESHOLD", "min#6,max#15");
            }
            SimpleThresholdModel stm = new SimpleThresholdModel(p);

            ArrayList<TimeSeries> actual_metric = request.getActual_metric();
            // No expected series is passed, so the model has only the actual data to compare
            // against its thresholds.
            TimeSeries.DataSequence sequence = null;
            // Only index 0 of the request's series list is used; an empty list throws here and is
            // caught below.
            stm.tune(actual_metric.get(0).data, sequence, null);
            Anomaly.IntervalSequence anomaliesstm = stm.detect(actual_metric.get(0).data, sequence);


            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName("Threshold");


            // Each interval becomes one result entry holding its time, its actual value and the
            // expected value in the description.
            for (Anomaly.Interval interval : anomaliesstm) {
                AnomalySingleResult singleResult = new AnomalySingleResult();
                singleResult.setTime(interval.utime);
                // The actual value is narrowed to float first and then boxed as a Double.
                singleResult.setValues(new Object[]{new Double(interval.actualVal.floatValue())});
                String desc = "value is out of threshold " + interval.expectedVal;
                singleResult.setDesc(desc);
                algoResult.addResult(singleResult);
            }

            result.setAlgorithmResult(algoResult);

            System.out.println("size = " + actual_metric.get(0).size());
            System.out.println("minimumPeriod = " + actual_metric.get(0).minimumPeriod());
            System.out.println("mostFrequentPeriod = " + actual_metric.get(0).mostFrequentPeriod());


        } catch (Exception e) {
            // On failure the stack trace is printed, and the response returned is the empty one
            // created at the start, with no algorithm result set.
            e.printStackTrace();
        }

        return result;
    }




}
