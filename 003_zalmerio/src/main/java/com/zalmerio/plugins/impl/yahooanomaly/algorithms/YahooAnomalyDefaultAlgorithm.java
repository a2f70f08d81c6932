/*
 * Runs one Yahoo EGADS detection model over the first time series of a request and converts the
 * anomalies it reports into AnomalyAlgorithmResult entries. detect copies the configured
 * properties and lets updateConfiguration derive BASE_WINDOWS from the data step. It then
 * processes the series through ProcessableObjectFactory and passes every Anomaly to
 * appendAnomalyResult. That method, like the JSON-based variant, turns intervals into slot data.
 * appendAnomalySlotResults then builds one result per slot, using the anomaly* properties for
 * value, description, confidence and filtering.
 */
package com.zalmerio.plugins.impl.yahooanomaly.algorithms;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmFunction;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmRequest;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyAlgorithmResponse;
import com.zalmerio.plugins.impl.yahooanomaly.YahooAnomalyUtil;
import com.yahoo.egads.control.ProcessableObject;
import com.yahoo.egads.control.ProcessableObjectFactory;
import com.yahoo.egads.data.Anomaly;
import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.json.JSONStringer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class YahooAnomalyDefaultAlgorithm extends YahooAnomalyAlgorithmFunction {
    ///////////////////////////////////////////////////
    // constants
    ///////////////////////////////////////////////////
    public static final TIME_UNIT[] GADGET_TIME_UNIT_VALUES =
            {
                    TIME_UNIT.MS,
                    TIME_UNIT.SEC,
                    TIME_UNIT.MINUTE,
                    TIME_UNIT.HOUR,
                    TIME_UNIT.DAY,
                    TIME_UNIT.WEEK,
                    TIME_UNIT.MONTH
            };

    ///////////////////////////////////////////////////
    // inner types
    ///////////////////////////////////////////////////
    public enum TIME_UNIT {
        /**
         * Each size in milliseconds is built from an earlier constant, so the declaration order
         * matters. MONTH is 30 days and YEAR is 365.
         */
        MS(1),
        SEC(MS.getTime() * 1000),
        MINUTE(SEC.getTime() * 60),
        HOUR(MINUTE.getTime() * 60),
        DAY(HOUR.getTime() * 24),
        WEEK(DAY.getTime() * 7),
        MONTH(DAY.getTime() * 30),
        YEAR(DAY.getTime() * 365);

        private long numVal;

        private TIME_UNIT(long numVal) {
            this.numVal = numVal;
        }

        public long getTime() {
            return numVal;
        }
    }


    @Override
    public YahooAnomalyAlgorithmResponse detect(YahooAnomalyAlgorithmRequest request) throws Exception {
        YahooAnomalyAlgorithmResponse result = new YahooAnomalyAlgorithmResponse();

        try {
            Properties props = new Properties();
            // Works on a copy, so per-request changes such as BASE_WINDOWS do not alter the
            // configured properties.
            props.putAll(getProp());
            updateConfiguration(request, props);
            ArrayList<TimeSeries> actual_metric = request.getActual_metric();
            ProcessableObject po;
            // Only the first series is processed. An empty list throws here, and the outer handler
            // returns the response without an algorithm result.
            TimeSeries ts = actual_metric.get(0);
            po = ProcessableObjectFactory.create(ts, props);
            try {
                // A processing failure is only printed, and result() is still read afterwards.
                po.process();
            } catch (Exception e) {
                System.out.println("error name " + getName());
            }
            List actual = (List) po.result();
            AnomalyAlgorithmResult algoResult = new AnomalyAlgorithmResult();
            algoResult.setName(getName());
            // Entries that are not Anomaly instances are skipped.
            for (Object obj : actual) {
                if (obj instanceof Anomaly) {
                    Anomaly data = (Anomaly) obj;
                    appendAnomalyResult(algoResult, data);
                }
            }
            result.setAlgorithmResult(algoResult);
        } catch (Throwable e) {
            if (log != null) {
                log.error("Failed to detect anomaly " + getName(), e);
            }
        }

        return result;
    }

    /**
     * Leaves the config unchanged when there is no meta, or when the step is not positive.
     * Non-continuous data is forced to a single base window. A BASE_WINDOWS value already set to
     * anything other than blank or "0" is kept.
     */
    protected void updateConfiguration(YahooAnomalyAlgorithmRequest request, Properties config) {
        if (request.getMeta() == null) {
            return;
        }

        if (!request.isContinuousData()) {
            config.setProperty("BASE_WINDOWS", "1");
            return;
        }

        long step = request.getMeta().getDataStep();
        if (step <= 0) {
            return;
        }

        String baseWindows = config.getProperty("BASE_WINDOWS");
        if (baseWindows != null && baseWindows.length() > 0 && !baseWindows.trim().equals("0")) {
            return;
        }
        String window1 = "1";
        String window2 = "1";

        TIME_UNIT unit = TIME_UNIT.MS;
        long amount = 1;
        // Picks the largest unit not above the step, and the amount is whole units by integer
        // division. A 5-minute step (300000) gives MINUTE with amount 5, so window2 = round(60/5)
        // = 12 and BASE_WINDOWS is "1,12".
        for (int i = (GADGET_TIME_UNIT_VALUES.length - 1); i >= 0; i--) {
            if (step >= GADGET_TIME_UNIT_VALUES[i].getTime()) {
                unit = GADGET_TIME_UNIT_VALUES[i];
                amount = step / GADGET_TIME_UNIT_VALUES[i].getTime();
                break;
            }
        }


        // A 1-hour step gives window1 24 and window2 168. A 2-hour step gives "12,84". Steps below
        // a minute hit the default branch and get "1,1".
        switch (unit) {
            case MINUTE:
                window2 = String.valueOf(Math.round(60f / amount)); //hour period
                break;
            case HOUR:
                window1 = String.valueOf(Math.round(24f / amount)); //day period
                window2 = String.valueOf(Math.round(7 * 24f / amount)); //week period
                break;
            case DAY:
                window2 = String.valueOf(Math.round(7f / amount)); //week period
                break;
            case WEEK:
                window2 = String.valueOf(Math.round(4f / amount));  //monthly period
                break;
            case MONTH:
                window2 = String.valueOf(Math.round(12f / amount));  //yearly period
                // Monthly steps also set PERIOD to -1.
                config.setProperty("PERIOD", "-1");
                break;
            default:    //nothing
        }

        config.setProperty("BASE_WINDOWS", window1 + "," + window2);

    }

    protected void appendAnomalyResult(AnomalyAlgorithmResult algoResult, Anomaly data) throws Exception {
        if (data != null) {
            Anomaly.IntervalSequence arr = data.intervals;
            if (arr != null) {
                String descFormat = getProperty("anomalyDescFormat", "");
                String valueFormat = getProperty("anomalyValueFormat", "");
                String valueToUse = getProperty("anomalyValueToUse", "");
                double confidence = Double.parseDouble(getProperty("anomalyConfidence", "2"));
                boolean anomalyIgnoreNegative = getProperty("anomalyIgnoreNegative", "false").equalsIgnoreCase("true");
                List<YaooAlgorithmAnomalySlotData> slotsList = new ArrayList<>();
                    for (Object o : arr) {
                        Anomaly.Interval intervalObj = (Anomaly.Interval)o;
                        YaooAlgorithmAnomalySlotData slotData = new YaooAlgorithmAnomalySlotData(intervalObj.utime, intervalObj.actualVal, intervalObj.expectedVal);
                        Float[] thresholdScore = intervalObj.thresholdScore;
                        // The second threshold score is used as a half-width around the expected
                        // value. Expected 10 with threshold 15 gives max 25 and min -5, which is
                        // raised to 0 unless THRESHOLD_POSITIVE_ONLY is set to something other
                        // than "true".
                        if (thresholdScore != null && thresholdScore.length > 1 && thresholdScore[1] != null) {
                            Float threshold = thresholdScore[1];
                            Float min = new Float(intervalObj.expectedVal.floatValue() - threshold.floatValue());
                            Float max = new Float(intervalObj.expectedVal.floatValue() + threshold.floatValue());
                            String thresholdPositiveOnly = getProperty("THRESHOLD_POSITIVE_ONLY", "true");
                            if (thresholdPositiveOnly.equalsIgnoreCase("true") && min < 0) {
                                min = new Float(0);
                            }

                            slotData.setMinThresholdVal(min);
                            slotData.setMaxThresholdVal(max);
                        }
                        slotsList.add(slotData);
                    }
                appendAnomalySlotResults(algoResult, slotsList);
            }
        }
    }

    /**
     * Reads the same intervals through the anomaly's JSON form, so the slots carry no thresholds.
     * A missing utime reads as 0, and missing values read as NaN. A key present with a null value
     * yields null, hence the null checks.
     */
    protected void appendAnomalyResultAsJson(AnomalyAlgorithmResult algoResult, Anomaly data) throws Exception {
        JSONStringer stringer = new JSONStringer();
        data.toJson(stringer);
        String s = stringer.toString();
        JSONParser parser = new JSONParser();
        JSONObject jsonObj = (JSONObject)parser.parse(s);
        if (jsonObj != null) {
            JSONArray arr = (JSONArray) jsonObj.get("intervals");
            if (arr != null) {
                List<YaooAlgorithmAnomalySlotData> slotsList = new ArrayList<>();
                for (Object o : arr) {
                    if (o instanceof JSONObject) {
                        JSONObject intervalObj = (JSONObject) o;
                        AnomalySingleResult singleResult = new AnomalySingleResult();
                        Number time = (Number) intervalObj.getOrDefault("utime", new Long(0L));
                        if (time.longValue() > 0L) {
                            singleResult.setTime(time.longValue());
                        }
                        Number actualVal = (Number) intervalObj.getOrDefault("actualVal", Double.NaN);
                        Number expectedVal = (Number) intervalObj.getOrDefault("expectedVal", Double.NaN);
                        YaooAlgorithmAnomalySlotData slotData = new YaooAlgorithmAnomalySlotData();
                        if (time != null) {
                            slotData.setSlotTime(new Long(time.longValue()));
                        }
                        if (actualVal != null) {
                            slotData.setActualVal(new Float(actualVal.floatValue()));
                        }
                        if (expectedVal != null) {
                            slotData.setExpectedVal(new Float(expectedVal.floatValue()));
                        }
                        slotsList.add(slotData);
                    }
                }
                appendAnomalySlotResults(algoResult, slotsList);
            }
        }
    }

    /**
     * Turns each slot into one AnomalySingleResult. The properties are read once per call, and a
     * non-numeric anomalyConfidence throws NumberFormatException out of the method.
     */
    protected void appendAnomalySlotResults(AnomalyAlgorithmResult algoResult, Collection<YaooAlgorithmAnomalySlotData> slotsData) throws Exception {
        if (slotsData != null) {
            String descFormat = getProperty("anomalyDescFormat", "");
            String valueFormat = getProperty("anomalyValueFormat", "");
            String valueToUse = getProperty("anomalyValueToUse", "");
            double confidence = Double.parseDouble(getProperty("anomalyConfidence", "2"));
            boolean anomalyIgnoreNegative = getProperty("anomalyIgnoreNegative", "false").equalsIgnoreCase("true");
            for (YaooAlgorithmAnomalySlotData slotData : slotsData) {
                AnomalySingleResult singleResult = new AnomalySingleResult();
                Number time = slotData.getSlotTime();
                if (time.longValue() > 0L) {
                    singleResult.setTime(time.longValue());
                }
                Number actualVal = slotData.getActualVal();
                Number expectedVal = slotData.getExpectedVal();
                // With anomalyIgnoreNegative "true", slots whose expected value is below zero
                // produce no result.
                if (anomalyIgnoreNegative && expectedVal != null && expectedVal.doubleValue() < 0)
                    continue;

                // -0.0f compares equal to 0.0f, so both zeros become positive zero and formatting
                // never shows "-0". Only this local copy is changed; the slot itself keeps its
                // value.
                if (expectedVal != null && expectedVal.floatValue() == -0.0f) {
                    expectedVal = new Float(0);
                }
                Object value = null;
                if (valueFormat.length() > 0) {
                        try {
                            // Format arguments are the time, actual and expected values in that
                            // order, so "%3$.2f" prints the expected value.
                            value = String.format(valueFormat, time, actualVal, expectedVal);
                        } catch (Exception e) {
                            if (log != null) {
                                log.error("Failed to format value for algorithm " + getName() + " , " + valueFormat + " , " + actualVal + " , " + expectedVal);
                            }
                        }
                }
                // With no format, or a failed one, the value is the actual value by default, or
                // the expected value or confidence as chosen by anomalyValueToUse. Null or NaN
                // gives an empty string.
                if (value == null) {
                    Number valueToUseObj = actualVal;
                    if (valueToUse != null && valueToUse.length() > 0) {
                        if (valueToUse.equalsIgnoreCase("expectedVal")) {
                            valueToUseObj = expectedVal;
                        } else if (valueToUse.equalsIgnoreCase("confidence")) {
                            valueToUseObj = new Double(confidence);
                        }
                    }

                    if (valueToUseObj != null && !Double.isNaN(valueToUseObj.doubleValue())) {
                        value = new Double(valueToUseObj.doubleValue());
                    }
                }
                if (value == null) {
                    value = "";
                }
                // Uses the raw slot values: expected 80 and actual 100 give a change of 20 and a
                // change percent of 25.
                if (slotData.getExpectedVal() != null && slotData.getActualVal() != null
                && !Float.isNaN(slotData.getActualVal()) && !Float.isNaN(slotData.getExpectedVal())) {
                    singleResult.setChange(slotData.getActualVal() - slotData.getExpectedVal());
                    singleResult.setChangePercent(YahooAnomalyUtil.calculateChangePercent(slotData.getExpectedVal(), slotData.getActualVal()));
                }
                singleResult.setValues(new Object[]{value});
                String desc = "";
                if (descFormat != null && descFormat.length() > 0) {
                    try{
                        if (slotData.getMinThresholdVal() != null) {
                            // descFormat positions are: time, actual, expected, confidence,
                            // algorithm name, then min and max threshold when a minimum threshold
                            // exists. A failure is logged and leaves the description empty.
                            desc = String.format(descFormat, time.longValue(), actualVal.doubleValue(), expectedVal.doubleValue(), confidence, getName(), slotData.getMinThresholdVal().doubleValue(), slotData.getMaxThresholdVal().doubleValue());
                        } else {
                            desc = String.format(descFormat, time.longValue(), actualVal.doubleValue(), expectedVal.doubleValue(), confidence, getName());
                        }
                    }catch(Exception e){
                        if (log != null) {
                            log.error("Failed to format description for algorithm " + getName() + " , " + descFormat + " , " + actualVal + " , " + expectedVal + " , " + confidence);
                        }
                    }
                }

                // Extra description text is appended after a separating space when there is
                // already text.
                if (slotData.getExtraDesc() != null) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += slotData.getExtraDesc();
                }
                if (slotData.getMinThresholdVal() != null) {
                    singleResult.setMinThreshold(slotData.getMinThresholdVal().doubleValue());
                }
                if (slotData.getMaxThresholdVal() != null) {
                    singleResult.setMaxThreshold(slotData.getMaxThresholdVal().doubleValue());
                }
                // The raw slot value is used here, not the zero-normalized copy.
                singleResult.setExpected(slotData.getExpectedVal());
                singleResult.setDesc(desc);
                // Every slot gets the same confidence, taken from anomalyConfidence, which
                // defaults to 2.
                singleResult.setConfidence(confidence);
                algoResult.addResult(singleResult);
            }

        }
    }
}
