/*
 * Supplies the base forecast model with an openforecast naive model; the constructor only forwards
 * the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.NaiveForecastingModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastNaiveModel extends YahooAnomalyForecastModel {


    public ForecastNaiveModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // The naive model takes no parameters and forecasts from the most recent observed value.
        return new NaiveForecastingModel();
    }

}
