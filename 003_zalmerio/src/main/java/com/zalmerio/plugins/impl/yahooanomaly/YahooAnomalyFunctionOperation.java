/*
 * Builds a configurable anomaly-detection operation in three stages. First, initialize reads the
 * plug-in JSON configuration into a helper. Second, updateParameters parses a semicolon-separated
 * "key:value" string into time limits, meta columns and algorithm default overrides. Third,
 * createFunction packages all of this into a new YahooAnomalyFunction. The helper is shared state:
 * it receives the log, the default path, the algorithm file name, the configuration key and the
 * override properties, and it is also handed on to every function created. createFunction copies
 * the fields when it is called, so initialize and updateParameters must run before it for their
 * values to take effect.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AbstractZalmeRioAnomalyOperation;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunction;

import java.io.File;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class YahooAnomalyFunctionOperation extends AbstractZalmeRioAnomalyOperation {
    ///////////////////////////////////////////////////
    // instance variables
    ///////////////////////////////////////////////////
    protected YahooAnomalyFunctionInfoHelper helper = new YahooAnomalyFunctionInfoHelper();
    /**
     * Time limit in milliseconds, set by the anomalyTimeLimited parameter; it stays -1 until that
     * parameter is given.
     */
    protected long anomalyTimeLimited = -1;
    /**
     * History verification window in milliseconds, set by anomalyHistoryTimeVerification; -1 until
     * given.
     */
    protected long historyTimeVerification = -1;
    /**
     * Set by the differently named anomalyHistoryTimeVerificationStep key, in milliseconds; -1
     * until given.
     */
    protected long historyTimeVerificationSlot = -1;
    /**
     * Meta column names from the metaColumns parameter; null until that parameter is given.
     */
    protected String[] metaCols = null;

    ///////////////////////////////////////////////////
    // instance methods
    ///////////////////////////////////////////////////
    @Override
    public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
        // The superclass runs first, and its result is what gets returned unless the JSON below
        // fails to parse.
        boolean result = super.initialize(confFile, serviceManager);
        helper.setLog(log);
        helper.setDefaultConfPath(defaultConfPath);

        // we start by extracting the plug-in main configuration file info
        if (confFile.getType() != null) {
            // Only JSON configuration is read. Any other type, or null content, leaves the
            // helper's file name and key unset and returns the superclass result.
            if (confFile.getType().equals(ConfigurationFileType.JSON)) {
                if (confFile.getContent() != null) {
                    try {
                        JSONParser parser = new JSONParser();
                        JSONObject confJson = (JSONObject) parser.parse(confFile.getContent());
                        if (confJson != null) {
                            // A missing key passes null to the helper. A non-string value throws
                            // ClassCastException, which the ParseException handler does not catch.
                            helper.setAlgorithmsFileName((String) confJson.get("algorithmsFileName"));
                            helper.setConfigKey((String) confJson.get("configurationKey"));
                        }
                    } catch (ParseException e) {
                        log.error("Could not parse plugin configuration json", e);
                        // A parse failure returns false whatever the superclass returned.
                        return false;
                    }
                }
            }
        }

        return result;
    }

    public String getName() {
        return "yahooanomaly";
    }

    /**
     * Entries have the form "key:value;key:value", for example
     * "configurationKey:abc;sensitive:high;anomalyTimeLimited:2 hours". Keys are matched
     * case-insensitively, except for the "defaults." prefix. Unknown keys are ignored, and fields
     * set by earlier calls persist unless overwritten.
     */
    public void updateParameters(String parameters) throws Exception {
        // a hack for passing special properties
        parameters = parameters.trim();
        if (parameters.length() > 0) {
            String[] arr = parameters.split(";");
            if (arr != null && arr.length > 0) {
                // default override properties
                Properties extDefaultsProp = new Properties();

                String part;
                for (int i = 0; i < arr.length; i++) {
                    part = arr[i];
                    int index = part.indexOf(":");
                    // The split is at the first colon, so a value may itself contain colons.
                    // Entries with no colon or an empty key are skipped. Keys are not trimmed, so
                    // "a:1; forecast:2" yields the key " forecast", which matches nothing.
                    if (index > 0) {
                        String key = part.substring(0, index);
                        String value = part.substring(index + 1);
                        if (key.equalsIgnoreCase("configurationKey")) {
                            // The configuration key goes to the helper at once, unlike the
                            // overrides collected in extDefaultsProp.
                            helper.setConfigKey(value);
                        } else if (key.equalsIgnoreCase("mergeAlgorithms")) {
                            extDefaultsProp.setProperty("anomalyMergeAlgorithms", value.trim());
                        } else if (key.equalsIgnoreCase("forecast")) {
                            extDefaultsProp.setProperty("forecast", value.trim());
                        } else if (key.equalsIgnoreCase("anomalyTimeLimited")) {
                            if (value.length() > 0) {
                                // The value must be exactly two whitespace-separated tokens, a
                                // count and a unit. The unit matches by prefix, so "2 hours" gives
                                // 2 * 3600000 = 7200000. A unit that starts with none of the four
                                // names leaves the count unscaled.
                                String[] values = value.trim().toLowerCase().split("\\s+");
                                if (values == null || values.length != 2) {
                                    throw new IllegalArgumentException("AnomalyTimeLimited - Invalid format [number of units] [minute/hour/day]");
                                }

                                try {
                                    long time = Long.parseLong(values[0]);
                                    String timeUnit = values[1];
                                    String[] units = {"second", "minute", "hour", "day"};
                                    long[] timeUnits = {1000, 60000, 3600000, 86400000};
                                    for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
                                        if (timeUnit.startsWith(units[unitIndex])) {
                                            time *= timeUnits[unitIndex];
                                        }
                                    }

                                    this.anomalyTimeLimited = time;
                                } catch (Exception e) {
                                    // A non-numeric count is reported as an
                                    // IllegalArgumentException instead of a NumberFormatException.
                                    throw new IllegalArgumentException("AnomalyTimeLimited - Invalid format: [number of units] [minute/hour/day]");
                                }
                            }
                        } else if (key.equalsIgnoreCase("anomalyHistoryTimeVerification")) {
                            if (value.length() > 0) {
                                // Uses the same count-and-unit parsing as anomalyTimeLimited.
                                String[] values = value.trim().toLowerCase().split("\\s+");
                                if (values == null || values.length != 2) {
                                    throw new IllegalArgumentException("AnomalyHistoryTimeVerification - Invalid format [number of units] [minute/hour/day]");
                                }

                                try {
                                    long time = Long.parseLong(values[0]);
                                    String timeUnit = values[1];
                                    String[] units = {"second", "minute", "hour", "day"};
                                    long[] timeUnits = {1000, 60000, 3600000, 86400000};
                                    for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
                                        if (timeUnit.startsWith(units[unitIndex])) {
                                            time *= timeUnits[unitIndex];
                                        }
                                    }

                                    this.historyTimeVerification = time;
                                } catch (Exception e) {
                                    throw new IllegalArgumentException("AnomalyHistoryTimeVerification - Invalid format: [number of units] [minute/hour/day]");
                                }
                            }
                        } else if (key.equalsIgnoreCase("anomalyHistoryTimeVerificationStep")) {
                            if (value.length() > 0) {
                                // Uses the same count-and-unit parsing; the result is the step in
                                // milliseconds.
                                String[] values = value.trim().toLowerCase().split("\\s+");
                                if (values == null || values.length != 2) {
                                    throw new IllegalArgumentException("AnomalyHistoryTimeVerificationStep - Invalid format [number of units] [minute/hour/day]");
                                }

                                try {
                                    long time = Long.parseLong(values[0]);
                                    String timeUnit = values[1];
                                    String[] units = {"second", "minute", "hour", "day"};
                                    long[] timeUnits = {1000, 60000, 3600000, 86400000};
                                    for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
                                        if (timeUnit.startsWith(units[unitIndex])) {
                                            time *= timeUnits[unitIndex];
                                        }
                                    }

                                    this.historyTimeVerificationSlot = time;
                                } catch (Exception e) {
                                    throw new IllegalArgumentException("AnomalyHistoryTimeVerificationStep - Invalid format: [number of units] [minute/hour/day]");
                                }
                            }
                        } else if (key.equalsIgnoreCase("metaColumns")) {
                            // Splits on commas or ampersands, so "host,region&dc" gives three
                            // columns. An empty value still gives a one-element array holding an
                            // empty string.
                            String[] cols = value.trim().split("[,\\&]");
                            if (cols != null && cols.length > 0) {
                                this.metaCols = cols;
                            }
                        } else if (key.equalsIgnoreCase("compareWithOthersPercentile")) {
                            extDefaultsProp.setProperty("anomalyCompareWithTotalPercentile", value.trim());
                        } else if (key.equalsIgnoreCase("compareWithTotalMinValues")) {
                            extDefaultsProp.setProperty("anomalyCompareWithTotalMinValues", value.trim());
                        } else if (key.startsWith("defaults.")) {
                            // This prefix check is case-sensitive and passes any property through
                            // under the name after the prefix, so "defaults.PERIOD:24" sets PERIOD
                            // to 24. Keys matched by earlier branches never reach this one.
                            extDefaultsProp.setProperty(key.substring("defaults.".length()), value.trim());
                        } else if (key.equalsIgnoreCase("addEmptySlots")) {
                            extDefaultsProp.setProperty("anomalyAddEmptySlots", value.trim());
                        } else if (key.equalsIgnoreCase("sensitive")) {
                            // Sensitivity words map to standard-deviation thresholds: "very high"
                            // becomes 1.0 and "low" becomes 4.0. A numeric string such as "2.5"
                            // passes through unchanged, and any other value is silently dropped.
                            String val = value.trim().toLowerCase();
                            String[] sensitive = {"very high", "high", "medium", "low", "very low"};
                            String[] sensitiveThreasholds = {"1.0", "2.0", "3.0", "4.0", "5.0"};
                            for (int thresholdIndex = 0; thresholdIndex < sensitive.length; thresholdIndex++) {
                                if (val.equals(sensitive[thresholdIndex])) {
                                    val = sensitiveThreasholds[thresholdIndex];
                                }
                            }
                            try {
                                Float.parseFloat(val);
                                extDefaultsProp.setProperty("AUTO_SENSITIVITY_SD", val);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // An empty override set leaves whatever the helper held from earlier calls
                // untouched.
                if (!extDefaultsProp.isEmpty()) {
                    // we want to override the algorithms defaults
                    helper.setExtDefaultsProp(extDefaultsProp);
                }


            }
        }
    }

    protected File getAlgorithmFile(String fileName) {
        return helper.getAlgorithmFile(fileName);
    }

    protected JSONObject getAlgorithmJson(String fileName) {
        return helper.getAlgorithmJson(fileName, false);
    }

    /**
     * Each call builds a new function. The time fields are in milliseconds or -1, and the helper
     * instance is shared with the function rather than duplicated.
     */
    public ZalmeRioAnomalyFunction createFunction() throws Exception {
        YahooAnomalyFunction result = new YahooAnomalyFunction();
        result.setLog(log);
        // Supplies both the default properties and the algorithm set.
        YahooAnomalyFunctionInfoConfigResult config = helper.createConfig();
        YahooAnomalyFunctionInfo info = new YahooAnomalyFunctionInfo();
        info.setAnomalyTimeLimited(this.anomalyTimeLimited);
        info.setMetaCols(this.metaCols);
        info.setHistoryTimeVerification(this.historyTimeVerification);
        info.setHistoryTimeVerificationSlot(this.historyTimeVerificationSlot);
        result.setProp(config.getDefaultProp());
        info.setAlgorithms(config.getAlgorithms());
        info.setHelper(helper);

        result.setInfo(info);

        return result;
    }
}
