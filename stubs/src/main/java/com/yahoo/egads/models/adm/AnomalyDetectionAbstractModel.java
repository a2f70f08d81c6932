/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: base of the anomaly detection models,
 * which compare an observed sequence with the expected one slot by slot. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.models.adm;

import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.Properties;

public abstract class AnomalyDetectionAbstractModel {
    protected final Properties config;

    public AnomalyDetectionAbstractModel(Properties config) {
        this.config = config;
    }

    public abstract void reset();

    public abstract void tune(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries,
                              Anomaly.IntervalSequence anomalySequence) throws Exception;

    public abstract Anomaly.IntervalSequence detect(TimeSeries.DataSequence observedSeries,
                                                    TimeSeries.DataSequence expectedSeries) throws Exception;

    public String getModelName() {
        return getClass().getSimpleName();
    }

    public String getType() {
        return "point_outlier";
    }

    protected float configValue(String key, String defaultValue) {
        return Float.parseFloat(config.getProperty(key, defaultValue).trim());
    }

    protected static void checkSizes(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries) throws Exception {
        if (expectedSeries == null || observedSeries.size() != expectedSeries.size()) {
            throw new Exception("The expected series must have one slot per observed slot ("
                    + observedSeries.size() + " / " + (expectedSeries == null ? "none" : expectedSeries.size()) + ")");
        }
    }
}
