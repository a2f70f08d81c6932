/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: builds the work for a series from its
 * properties. Only OP_TYPE DETECT_ANOMALY, the one ZalmeRio uses, is served: TS_MODEL names the forecasting model
 * (com.yahoo.egads.models.tsmm), AD_MODEL the detection model (com.yahoo.egads.models.adm), PERIOD the slot length
 * (-1: the observed times, 0: the gap between the first two entries).
 */
package com.yahoo.egads.control;

import com.yahoo.egads.data.TimeSeries;
import com.yahoo.egads.models.adm.AnomalyDetectionAbstractModel;
import com.yahoo.egads.models.tsmm.TimeSeriesAbstractModel;

import java.util.Properties;

public class ProcessableObjectFactory {

    public static ProcessableObject create(TimeSeries ts, Properties config) throws Exception {
        String opType = config.getProperty("OP_TYPE");
        if (!"DETECT_ANOMALY".equals(opType)) {
            throw new IllegalArgumentException("Unsupported OP_TYPE: " + opType);
        }
        long period = Long.parseLong(config.getProperty("PERIOD", "-1").trim());
        if (period == 0) {
            period = ts.size() > 1 ? ts.data.get(1).time - ts.data.get(0).time : 1;
        }
        ModelAdapter ma = new ModelAdapter(ts, period);
        ma.addModel((TimeSeriesAbstractModel) model("com.yahoo.egads.models.tsmm.", config.getProperty("TS_MODEL"), config));
        AnomalyDetector ad = new AnomalyDetector(ts, period);
        ad.addModel((AnomalyDetectionAbstractModel) model("com.yahoo.egads.models.adm.", config.getProperty("AD_MODEL"), config));
        return new DetectAnomalyProcessable(ma, ad);
    }

    private static Object model(String pkg, String name, Properties config) throws Exception {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("No model named under " + pkg);
        }
        return Class.forName(pkg + name.trim()).getConstructor(Properties.class).newInstance(config);
    }
}
