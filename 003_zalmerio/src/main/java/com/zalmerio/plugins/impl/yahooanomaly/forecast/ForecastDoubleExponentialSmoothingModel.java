package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastDoubleExponentialSmoothingModel extends YahooAnomalyForecastModel {

    public ForecastDoubleExponentialSmoothingModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        return new SimpleExponentialSmoothingModel(0.75);
    }

}
