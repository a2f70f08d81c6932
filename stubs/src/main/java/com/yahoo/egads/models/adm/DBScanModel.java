/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves. Only the members ZalmeRio calls.
 * Density clustering (DBSCAN) of the absolute errors |observed - expected|: tune sets the neighbourhood radius to
 * AUTO_SENSITIVITY_SD standard deviations of the tuning errors; a slot with fewer than two errors (itself included)
 * within the radius and no such dense slot near it is noise, i.e. an anomaly.
 */
package com.yahoo.egads.models.adm;

import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.Properties;

public class DBScanModel extends AnomalyDetectionAbstractModel {
    private static final int MIN_POINTS = 2;
    protected float eps = -1;

    public DBScanModel(Properties config) {
        super(config);
    }

    @Override
    public void reset() {
        eps = -1;
    }

    @Override
    public void tune(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries,
                     Anomaly.IntervalSequence anomalySequence) throws Exception {
        float[] errors = errors(observedSeries, expectedSeries);
        double mean = 0;
        for (float error : errors) {
            mean += error;
        }
        mean /= Math.max(1, errors.length);
        double variance = 0;
        for (float error : errors) {
            variance += (error - mean) * (error - mean);
        }
        eps = (float) (configValue("AUTO_SENSITIVITY_SD", "3") * Math.sqrt(variance / Math.max(1, errors.length)));
    }

    @Override
    public Anomaly.IntervalSequence detect(TimeSeries.DataSequence observedSeries,
                                           TimeSeries.DataSequence expectedSeries) throws Exception {
        if (eps < 0) {
            throw new IllegalStateException("DBScanModel is not tuned");
        }
        float[] errors = errors(observedSeries, expectedSeries);
        boolean[] core = new boolean[errors.length];
        for (int i = 0; i < errors.length; i++) {
            int neighbours = 0;
            for (float other : errors) {
                if (Math.abs(errors[i] - other) <= eps) {
                    neighbours++;
                }
            }
            core[i] = neighbours >= MIN_POINTS;
        }
        Anomaly.IntervalSequence result = new Anomaly.IntervalSequence();
        for (int i = 0; i < errors.length; i++) {
            boolean clustered = core[i];
            for (int j = 0; j < errors.length && !clustered; j++) {
                clustered = core[j] && Math.abs(errors[i] - errors[j]) <= eps;
            }
            if (!clustered && !Float.isNaN(errors[i])) {
                TimeSeries.Entry observed = observedSeries.get(i);
                result.add(new Anomaly.Interval(observed.time, i, new Float[]{null, errors[i]}, new Float[]{null, eps},
                        observed.value, expectedSeries.get(i).value));
            }
        }
        return result;
    }

    private static float[] errors(TimeSeries.DataSequence observedSeries, TimeSeries.DataSequence expectedSeries) throws Exception {
        checkSizes(observedSeries, expectedSeries);
        float[] errors = new float[observedSeries.size()];
        for (int i = 0; i < errors.length; i++) {
            errors[i] = Math.abs(observedSeries.get(i).value - expectedSeries.get(i).value);
        }
        return errors;
    }
}
