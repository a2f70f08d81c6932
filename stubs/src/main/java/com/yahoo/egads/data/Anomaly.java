/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: the anomalies one detection model found
 * in a series, as intervals holding the actual and expected value, and their JSON form. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.data;

import java.util.ArrayList;

import org.json.JSONStringer;

public class Anomaly {

    public static class Interval {
        public Long utime;
        public long logicalIndex;
        public Float actualVal;
        public Float expectedVal;
        /** the error metrics of the slot, indexed as in {@link AnomalyErrorStorage#getErrorToIndex()} */
        public Float[] errors;
        /** the threshold of each error metric, same indices */
        public Float[] thresholdScore;

        public Interval(long utime, long logicalIndex, Float[] errors, Float[] thresholdScore, Float actualVal, Float expectedVal) {
            this.utime = utime;
            this.logicalIndex = logicalIndex;
            this.errors = errors;
            this.thresholdScore = thresholdScore;
            this.actualVal = actualVal;
            this.expectedVal = expectedVal;
        }

        public void toJson(JSONStringer json) {
            json.object().key("utime").value(utime).key("logicalIndex").value(logicalIndex)
                    .key("actualVal").value(actualVal).key("expectedVal").value(expectedVal).endObject();
        }

        @Override
        public String toString() {
            return "time " + utime + " actual " + actualVal + " expected " + expectedVal;
        }
    }

    public static class IntervalSequence extends ArrayList<Interval> {
        private static final long serialVersionUID = 1L;
    }

    public String modelName;
    public String type;
    public IntervalSequence intervals = new IntervalSequence();

    public Anomaly(String modelName, String type) {
        this.modelName = modelName;
        this.type = type;
    }

    public void toJson(JSONStringer json) {
        json.object().key("modelName").value(modelName).key("type").value(type).key("intervals").array();
        for (Interval interval : intervals) {
            interval.toJson(json);
        }
        json.endArray().endObject();
    }
}
