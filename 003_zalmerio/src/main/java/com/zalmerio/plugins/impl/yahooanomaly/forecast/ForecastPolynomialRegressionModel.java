/*
 * Supplies the base forecast model with an openforecast polynomial regression model; the
 * constructor only forwards the configuration.
 */
package com.zalmerio.plugins.impl.yahooanomaly.forecast;

import java.util.Properties;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;

/**
 * System level class for statistical data anamoly detection
 */
public class ForecastPolynomialRegressionModel extends YahooAnomalyForecastModel {

    public ForecastPolynomialRegressionModel(Properties config){
        super(config);
    }

    @Override
    protected ForecastingModel createForecastModel() {
        // Fits a third-order polynomial on an independent variable named "x", which the data
        // points must supply.
        return new PolynomialRegressionModel("x", 3);
    }

}
