/*
 * Chooses among several simple anomaly algorithms by how well each one forecasts. detect runs each
 * added algorithm on its own copy of the request's series and skips any that gives no result or
 * has no model. It scores the rest by the mean absolute gap between the first copied series and
 * its model's forecast over the same span, and returns the response with the lowest score.
 * Algorithms must be added with addAlgorithm before detect runs. With none added, or none scored,
 * an empty response comes back.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each of its algorithms on the series and answers with the one whose model forecasts the series best
 * (the smallest mean absolute difference between the observed and the expected values).
 */
public class YahooAnomalyAutoAlgorithm extends YahooAnomalyDefaultAlgorithm {
    protected List<YahooAnomalySimpleAlgorithm> algorithms = new ArrayList<YahooAnomalySimpleAlgorithm>();

    public void addAlgorithm(YahooAnomalySimpleAlgorithm algorithm) {
        algorithms.add(algorithm);
    }

    @Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception {
        YahooAnomalyAlgorithmResponse best = new YahooAnomalyAlgorithmResponse();
        // An algorithm whose forecast shares no usable slot scores Double.MAX_VALUE and so never
        // replaces this. The strict comparison keeps the earlier algorithm on a tie.
        double bestError = Double.MAX_VALUE;
        for (YahooAnomalySimpleAlgorithm algorithm : algorithms) {
            YahooAnomalyAlgorithmRequest algorithmRequest = copyRequest(request);
            YahooAnomalyAlgorithmResponse response = algorithm.detect(algorithmRequest);
            if (response == null || response.getAlgorithmResult() == null || algorithm.ma == null) {
                continue;
            }
            TimeSeries ts = algorithmRequest.getActual_metric().get(0);
            // Only the first series is scored, against the first sequence of its model's forecast
            // from its own start time to its last time.
            double error = forecastError(ts, algorithm.ma.forecast(ts.startTime(), ts.lastTime()).get(0));
            if (log != null) {
                log.debug("Auto algorithm " + getName() + ": " + algorithm.getName() + " forecast error " + error);
            }
            if (error < bestError) {
                bestError = error;
                best = response;
            }
        }
        return best;
    }

    // each algorithm gets its own copy of the series, as a forecast may append future slots to it
    protected YahooAnomalyAlgorithmRequest copyRequest(YahooAnomalyAlgorithmRequest request) throws Exception {
        YahooAnomalyAlgorithmRequest result = new YahooAnomalyAlgorithmRequest();
        result.setMeta(request.getMeta());
        result.setSequence(request.getSequence());
        // Meta and sequence are shared with the caller's request; only the entries of each series
        // are copied into new TimeSeries.
        ArrayList<TimeSeries> series = new ArrayList<TimeSeries>();
        for (TimeSeries ts : request.getActual_metric()) {
            TimeSeries copy = new TimeSeries();
            for (TimeSeries.Entry entry : ts.data) {
                copy.append(entry.time, entry.value);
            }
            series.add(copy);
        }
        result.setActual_metric(series);
        return result;
    }

    /**
     * Slots are paired by exact time, and a slot missing from the forecast or NaN on either side
     * is left out. Example: observed 10 and 14 against expected 12 and 11 gives (2 + 3) / 2 = 2.5.
     */
    protected double forecastError(TimeSeries observed, TimeSeries.DataSequence expected) {
        Map<Long, Float> expectedByTime = new HashMap<Long, Float>();
        for (TimeSeries.Entry entry : expected) {
            expectedByTime.put(entry.time, entry.value);
        }
        double sum = 0;
        int count = 0;
        for (TimeSeries.Entry entry : observed.data) {
            Float value = expectedByTime.get(entry.time);
            if (value != null && !Float.isNaN(value) && !Float.isNaN(entry.value)) {
                sum += Math.abs(entry.value - value);
                count++;
            }
        }
        return count == 0 ? Double.MAX_VALUE : sum / count;
    }
}
