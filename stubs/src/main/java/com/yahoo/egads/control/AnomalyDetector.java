/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: runs anomaly detection models on one
 * series against its expected values. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.control;

import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.adm.AnomalyDetectionAbstractModel;

import java.util.ArrayList;
import java.util.List;

public class AnomalyDetector {
    protected final TimeSeries metric;
    protected final long period;
    protected final List<AnomalyDetectionAbstractModel> models = new ArrayList<>();

    /** @param period the slot length of the series (-1: as observed) */
    public AnomalyDetector(TimeSeries metric, long period) {
        this.metric = metric;
        this.period = period;
    }

    public void addModel(AnomalyDetectionAbstractModel model) {
        models.add(model);
    }

    public void reset() {
        for (AnomalyDetectionAbstractModel model : models) {
            model.reset();
        }
    }

    public void tune(TimeSeries.DataSequence expectedValues, Anomaly.IntervalSequence anomalies) throws Exception {
        for (AnomalyDetectionAbstractModel model : models) {
            model.tune(metric.data, expectedValues, anomalies);
        }
    }

    /** One Anomaly per model, holding the slots it flags. */
    public ArrayList<Anomaly> detect(TimeSeries observed, TimeSeries.DataSequence expectedValues) throws Exception {
        ArrayList<Anomaly> result = new ArrayList<>();
        for (AnomalyDetectionAbstractModel model : models) {
            Anomaly anomaly = new Anomaly(model.getModelName(), model.getType());
            anomaly.intervals = model.detect(observed.data, expectedValues);
            result.add(anomaly);
        }
        return result;
    }
}
