/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: the error metrics between an observed and
 * an expected value. Only the members ZalmeRio calls.
 * Metrics (index: name): 0 mapee (|a-e|/|e|), 1 mae (|a-e|), 2 smape (|a-e|/(|a|+|e|)), 3 mape (|a-e|/|a|),
 * 4 mase (|a-e| over the mean step of the observed series given to initAnomalyErrors). A metric whose divisor is 0
 * is undefined and reported as 0.
 */
package com.yahoo.egads.data;

import java.util.ArrayList;
import java.util.HashMap;

public class AnomalyErrorStorage {
    private static final String[] ERRORS = {"mapee", "mae", "smape", "mape", "mase"};

    protected final HashMap<String, Integer> errorToIndex = new HashMap<>();
    protected final HashMap<Integer, String> indexToError = new HashMap<>();
    protected float maseDenominator = 0;

    public AnomalyErrorStorage() {
        for (int i = 0; i < ERRORS.length; i++) {
            errorToIndex.put(ERRORS[i], i);
            indexToError.put(i, ERRORS[i]);
        }
    }

    /** The errors of every slot of the two series, per metric name; also sets the mase scale from the observed series. */
    public HashMap<String, ArrayList<Float>> initAnomalyErrors(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries) {
        int n = Math.min(observedSeries.size(), expectedSeries.size());
        float steps = 0;
        for (int i = 1; i < observedSeries.size(); i++) {
            steps += Math.abs(observedSeries.get(i).value - observedSeries.get(i - 1).value);
        }
        maseDenominator = observedSeries.size() > 1 ? steps / (observedSeries.size() - 1) : 0;

        HashMap<String, ArrayList<Float>> result = new HashMap<>();
        for (String error : ERRORS) {
            result.put(error, new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            Float[] errors = computeErrorMetrics(expectedSeries.get(i).value, observedSeries.get(i).value);
            for (int j = 0; j < errors.length; j++) {
                result.get(ERRORS[j]).add(errors[j]);
            }
        }
        return result;
    }

    public Float[] computeErrorMetrics(float expected, float actual) {
        float diff = Math.abs(actual - expected);
        return new Float[]{
                ratio(diff, Math.abs(expected)),
                diff,
                ratio(diff, Math.abs(actual) + Math.abs(expected)),
                ratio(diff, Math.abs(actual)),
                ratio(diff, maseDenominator)};
    }

    private static float ratio(float value, float divisor) {
        return divisor == 0 || Float.isNaN(divisor) ? 0f : value / divisor;
    }

    public HashMap<String, Integer> getErrorToIndex() {
        return errorToIndex;
    }

    public HashMap<Integer, String> getIndexToError() {
        return indexToError;
    }
}
