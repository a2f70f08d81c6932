/*
 * Supplies the base forecast model with an openforecast multiple linear regression model; the
 * constructor only forwards the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastMultipleLinearRegressionModel extends YahooAnomalyForecastModel {

    public ForecastMultipleLinearRegressionModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // The no-argument form names no independent variables, so they are taken from whatever
        // data the model is later given.
        return new MultipleLinearRegressionModel();
    }

}
