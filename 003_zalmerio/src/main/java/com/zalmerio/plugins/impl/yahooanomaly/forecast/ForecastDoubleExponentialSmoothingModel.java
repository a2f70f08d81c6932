/*
 * Supplies the base forecast model with an openforecast double exponential smoothing model; the
 * constructor only forwards the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastDoubleExponentialSmoothingModel extends YahooAnomalyForecastModel {

    public ForecastDoubleExponentialSmoothingModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // Both smoothing constants are hard-coded to 0.75 rather than read from the configuration.
        return new DoubleExponentialSmoothingModel(0.75, 0.75);
    }

}
