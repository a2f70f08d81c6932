/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: base of the forecasting models, which
 * learn a series and then fill in the expected value of each entry of a sequence. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.models.tsmm;

import com.yahoo.egads.data.TimeSeries;

import java.util.Properties;

public abstract class TimeSeriesAbstractModel {
    protected final Properties config;

    public TimeSeriesAbstractModel(Properties config) {
        this.config = config;
    }

    public abstract void reset();

    public abstract void train(TimeSeries.DataSequence data) throws Exception;

    public abstract void predict(TimeSeries.DataSequence sequence) throws Exception;

    public String getModelName() {
        return getClass().getSimpleName();
    }
}
