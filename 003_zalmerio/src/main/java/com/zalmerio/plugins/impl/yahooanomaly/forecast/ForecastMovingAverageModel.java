/*
 * Supplies the base forecast model with an openforecast moving average model; the constructor only
 * forwards the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.MovingAverageModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastMovingAverageModel extends YahooAnomalyForecastModel {


    public ForecastMovingAverageModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // The period is fixed at two observations, so each forecast averages just the last two
        // values.
        return new MovingAverageModel(2);
    }

}
