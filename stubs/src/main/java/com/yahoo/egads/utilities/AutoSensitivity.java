/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: thresholds derived from the errors of a
 * series. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AutoSensitivity {

    /** mean + k standard deviations of the values. */
    public static Float getKSigmaSensitivity(Float[] data, float sDAutoSensitivity) {
        List<Float> values = finite(data);
        if (values.isEmpty()) {
            return Float.POSITIVE_INFINITY;
        }
        float mean = mean(values);
        return mean + sDAutoSensitivity * sd(values, mean);
    }

    /**
     * Looks for a sparse group of high values: the values, highest first, are cut into groups wherever two neighbours
     * lie more than k standard deviations apart. The first group that holds more than {@code amntAutoSensitivity}
     * (a fraction) of the values is the normal data, and its highest value is the threshold. When the highest values
     * already form such a group there is no sparse extreme and the threshold is infinite.
     */
    public static Float getLowDensitySensitivity(Float[] data, float sDAutoSensitivy, float amntAutoSensitivity) {
        List<Float> values = finite(data);
        if (values.isEmpty()) {
            return Float.POSITIVE_INFINITY;
        }
        values.sort(Collections.reverseOrder());
        float maxDelta = sDAutoSensitivy * sd(values, mean(values));
        int n = values.size();
        int start = 0;
        while (start < n) {
            int end = start + 1;
            while (end < n && values.get(end - 1) - values.get(end) <= maxDelta) {
                end++;
            }
            if ((float) (end - start) / n > amntAutoSensitivity) {
                return start == 0 ? Float.POSITIVE_INFINITY : values.get(start);
            }
            start = end;
        }
        return Float.POSITIVE_INFINITY;
    }

    private static List<Float> finite(Float[] data) {
        List<Float> values = new ArrayList<>();
        if (data != null) {
            for (Float f : Arrays.asList(data)) {
                if (f != null && !Float.isNaN(f) && !Float.isInfinite(f)) {
                    values.add(f);
                }
            }
        }
        return values;
    }

    private static float mean(List<Float> values) {
        double sum = 0;
        for (Float f : values) {
            sum += f;
        }
        return (float) (sum / values.size());
    }

    private static float sd(List<Float> values, float mean) {
        double sum = 0;
        for (Float f : values) {
            sum += (f - mean) * (f - mean);
        }
        return (float) Math.sqrt(sum / values.size());
    }
}
