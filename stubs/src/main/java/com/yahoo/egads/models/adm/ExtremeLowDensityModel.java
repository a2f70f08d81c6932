/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves. Only the members ZalmeRio calls.
 * A slot is an anomaly when any of its error metrics (see AnomalyErrorStorage) exceeds that metric's threshold.
 * Thresholds come from THRESHOLD ("metric#value,..."); tune sets the others from the errors of the tuning series by
 * AutoSensitivity.getLowDensitySensitivity (AUTO_SENSITIVITY_SD, AUTO_SENSITIVITY_ANOMALY_PCNT). Without a threshold
 * a metric flags nothing.
 */
package com.yahoo.egads.models.adm;

import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.AnomalyErrorStorage;
import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.utilities.AutoSensitivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ExtremeLowDensityModel extends AnomalyDetectionAbstractModel {
    protected final AnomalyErrorStorage errorStorage = new AnomalyErrorStorage();
    protected final Map<String, Float> fixedThresholds = new HashMap<>();
    protected final Map<String, Float> thresholds = new HashMap<>();

    public ExtremeLowDensityModel(Properties config) {
        super(config);
        for (String part : config.getProperty("THRESHOLD", "").split(",")) {
            String[] nameValue = part.split("#");
            if (nameValue.length == 2 && errorStorage.getErrorToIndex().containsKey(nameValue[0].trim())) {
                fixedThresholds.put(nameValue[0].trim(), Float.parseFloat(nameValue[1].trim()));
            }
        }
        reset();
    }

    @Override
    public void reset() {
        thresholds.clear();
        thresholds.putAll(fixedThresholds);
    }

    @Override
    public void tune(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries,
                     Anomaly.IntervalSequence anomalySequence) throws Exception {
        checkSizes(observedSeries, expectedSeries);
        HashMap<String, ArrayList<Float>> errors = errorStorage.initAnomalyErrors(observedSeries, expectedSeries);
        for (Map.Entry<String, ArrayList<Float>> error : errors.entrySet()) {
            if (!thresholds.containsKey(error.getKey())) {
                thresholds.put(error.getKey(), sensitivity(error.getValue().toArray(new Float[0])));
            }
        }
    }

    protected Float sensitivity(Float[] errors) {
        return AutoSensitivity.getLowDensitySensitivity(errors, configValue("AUTO_SENSITIVITY_SD", "3"),
                configValue("AUTO_SENSITIVITY_ANOMALY_PCNT", "0.05"));
    }

    @Override
    public Anomaly.IntervalSequence detect(TimeSeries.DataSequence observedSeries,
                                           TimeSeries.DataSequence expectedSeries) throws Exception {
        checkSizes(observedSeries, expectedSeries);
        Float[] thresholdScore = new Float[errorStorage.getErrorToIndex().size()];
        for (Map.Entry<String, Float> threshold : thresholds.entrySet()) {
            thresholdScore[errorStorage.getErrorToIndex().get(threshold.getKey())] = Math.abs(threshold.getValue());
        }
        Anomaly.IntervalSequence result = new Anomaly.IntervalSequence();
        for (int i = 0; i < observedSeries.size(); i++) {
            TimeSeries.Entry observed = observedSeries.get(i);
            float expected = expectedSeries.get(i).value;
            Float[] errors = errorStorage.computeErrorMetrics(expected, observed.value);
            for (int e = 0; e < errors.length; e++) {
                if (thresholdScore[e] != null && errors[e] > thresholdScore[e]) {
                    result.add(new Anomaly.Interval(observed.time, i, errors, thresholdScore, observed.value, expected));
                    break;
                }
            }
        }
        return result;
    }
}
