/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: forecasts the series over its own time
 * range, tunes the detector on that forecast and detects; the result is the list of Anomaly found.
 */
package com.yahoo.egads.control;

import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;

public class DetectAnomalyProcessable implements ProcessableObject {
    private final ModelAdapter ma;
    private final AnomalyDetector ad;
    private ArrayList<Anomaly> anomalies;

    public DetectAnomalyProcessable(ModelAdapter ma, AnomalyDetector ad) {
        this.ma = ma;
        this.ad = ad;
    }

    @Override
    public void process() throws Exception {
        ma.reset();
        ma.train();
        ArrayList<Anomaly> found = new ArrayList<>();
        for (TimeSeries.DataSequence expected : ma.forecast(ma.metric.startTime(), ma.metric.lastTime())) {
            ad.reset();
            ad.tune(expected, null);
            found.addAll(ad.detect(ad.metric, expected));
        }
        anomalies = found;
    }

    @Override
    public Object result() {
        if (anomalies == null) {
            throw new IllegalStateException("Nothing was processed");
        }
        return anomalies;
    }
}
