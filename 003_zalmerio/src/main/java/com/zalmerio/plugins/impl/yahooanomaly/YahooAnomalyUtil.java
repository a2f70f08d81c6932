/*
 * Computes the absolute percent change of an actual value from an expected one: expected 50 and
 * actual 40 gives 20. An expected value of zero gives 0 or 100.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

public class YahooAnomalyUtil {
    public static double calculateChangePercent(double expected, double actual) {
        if (expected == 0) {
            if (actual == 0) {
                return 0;
            } else {
                return 100;
            }
        }

        double change = actual - expected;

        return Math.abs(change / expected * 100);
    }
}
