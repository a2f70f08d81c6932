/*
 * Supplies the base forecast model with an openforecast single-variable regression model; the
 * constructor only forwards the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.RegressionModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastRegressionModel extends YahooAnomalyForecastModel {


    public ForecastRegressionModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // The regression uses an independent variable named "x", so the data points must carry a
        // value under that name.
        return new RegressionModel("x");
    }

}
