/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves. Only the members ZalmeRio calls.
 * Fixed bounds from THRESHOLD ("min#value,max#value"): an observed value below min or above max is an anomaly, and
 * the bound it crossed is reported as its expected value. The expected series is not needed.
 */
package com.yahoo.egads.models.adm;

import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.Properties;

public class SimpleThresholdModel extends AnomalyDetectionAbstractModel {
    protected Float min;
    protected Float max;

    public SimpleThresholdModel(Properties config) {
        super(config);
        for (String part : config.getProperty("THRESHOLD", "").split(",")) {
            String[] nameValue = part.split("#");
            if (nameValue.length == 2 && nameValue[0].trim().equals("min")) {
                min = Float.parseFloat(nameValue[1].trim());
            } else if (nameValue.length == 2 && nameValue[0].trim().equals("max")) {
                max = Float.parseFloat(nameValue[1].trim());
            }
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void tune(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries,
                     Anomaly.IntervalSequence anomalySequence) {
    }

    @Override
    public Anomaly.IntervalSequence detect(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries) {
        Anomaly.IntervalSequence result = new Anomaly.IntervalSequence();
        for (int i = 0; i < observedSeries.size(); i++) {
            TimeSeries.Entry observed = observedSeries.get(i);
            Float bound = min != null && observed.value < min ? min : (max != null && observed.value > max ? max : null);
            if (bound != null) {
                result.add(new Anomaly.Interval(observed.time, i, null, null, observed.value, bound));
            }
        }
        return result;
    }
}
