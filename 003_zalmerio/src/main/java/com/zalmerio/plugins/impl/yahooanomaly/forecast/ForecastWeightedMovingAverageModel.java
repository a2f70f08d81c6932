/*
 * Supplies the base forecast model with an openforecast weighted moving average model; the
 * constructor only forwards the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.WeightedMovingAverageModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastWeightedMovingAverageModel extends YahooAnomalyForecastModel {

    public ForecastWeightedMovingAverageModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // Two hard-coded weights that sum to 1, so each forecast uses a two-observation window.
        return new WeightedMovingAverageModel(new double[]{0.75, 0.25});
    }
}
