/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: trains forecasting models on one series
 * and forecasts it. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.control;

import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.tsmm.TimeSeriesAbstractModel;

import java.util.ArrayList;
import java.util.List;

public class ModelAdapter {
    protected final TimeSeries metric;
    protected final long period;
    protected final List<TimeSeriesAbstractModel> models = new ArrayList<>();

    /** @param period the slot length of the forecast, or -1 to forecast the observed times */
    public ModelAdapter(TimeSeries metric, long period) {
        this.metric = metric;
        this.period = period;
    }

    public void addModel(TimeSeriesAbstractModel model) {
        models.add(model);
    }

    public void reset() {
        for (TimeSeriesAbstractModel model : models) {
            model.reset();
        }
    }

    public void train() throws Exception {
        for (TimeSeriesAbstractModel model : models) {
            model.train(metric.data);
        }
    }

    /** One sequence of expected values per model, for the slots from {@code from} to {@code to}. */
    public ArrayList<TimeSeries.DataSequence> forecast(long from, long to) throws Exception {
        ArrayList<TimeSeries.DataSequence> result = new ArrayList<>();
        for (TimeSeriesAbstractModel model : models) {
            TimeSeries.DataSequence sequence = new TimeSeries.DataSequence();
            if (period > 0) {
                sequence = new TimeSeries.DataSequence(from, to, period);
                sequence.setLogicalIndices(metric.startTime(), period);
            } else {
                for (TimeSeries.Entry entry : metric.data) {
                    if (entry.time >= from && entry.time <= to) {
                        sequence.add(new TimeSeries.Entry(entry.time, 0f));
                    }
                }
            }
            model.predict(sequence);
            result.add(sequence);
        }
        return result;
    }
}
