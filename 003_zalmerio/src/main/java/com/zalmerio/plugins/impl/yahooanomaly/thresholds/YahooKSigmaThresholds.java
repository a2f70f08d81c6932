/*
 * Reduces one list of errors to a threshold with the EGADS k-sigma sensitivity, using
 * AUTO_SENSITIVITY_SD as the deviation factor. A missing or empty key returns null, which leaves
 * that metric with no band.
 */
package com.zalmerio.plugins.impl.yahooanomaly.thresholds;

import com.yahoo.egads.utilities.AutoSensitivity;

public class YahooKSigmaThresholds extends YahooErrorsThresholds {
	@Override
	protected Float getSensivityThreshold(Float [] fArray) {
		Float result = null;
		String auto_sensitivity_sd_str = config.getProperty("AUTO_SENSITIVITY_SD");
		if ((auto_sensitivity_sd_str != null) && (auto_sensitivity_sd_str.length() > 0)) {
			float sDAutoSensitivy = Float.parseFloat(auto_sensitivity_sd_str);
			result = AutoSensitivity.getKSigmaSensitivity(fArray, sDAutoSensitivy);
		}
		return result;
	}
}
