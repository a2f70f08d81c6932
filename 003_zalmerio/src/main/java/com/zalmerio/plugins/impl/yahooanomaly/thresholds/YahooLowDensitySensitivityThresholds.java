/*
 * Reduces one list of errors to a threshold with the EGADS low-density sensitivity. It needs both
 * AUTO_SENSITIVITY_ANOMALY_PCNT and AUTO_SENSITIVITY_SD.
 */
package com.zalmerio.plugins.impl.yahooanomaly.thresholds;

import com.yahoo.egads.utilities.AutoSensitivity;

public class YahooLowDensitySensitivityThresholds extends YahooErrorsThresholds {
	@Override
	protected Float getSensivityThreshold(Float [] fArray) {
		Float result = null;
		String auto_sensitivity_anomaly_pcnt = config.getProperty("AUTO_SENSITIVITY_ANOMALY_PCNT");
		String auto_sensitivity_sd_str = config.getProperty("AUTO_SENSITIVITY_SD");
		// If either key is missing or empty, the result is null and that metric gets no band. A
		// value that is not a number makes parseFloat throw.
		if (((auto_sensitivity_anomaly_pcnt != null) && (auto_sensitivity_anomaly_pcnt.length() > 0)) &&
				(auto_sensitivity_sd_str != null) && (auto_sensitivity_sd_str.length() > 0)) {
			float amntAutoSensitivity = Float.parseFloat(auto_sensitivity_anomaly_pcnt);
			float sDAutoSensitivy = Float.parseFloat(auto_sensitivity_sd_str);
			result = AutoSensitivity.getLowDensitySensitivity(fArray, sDAutoSensitivy, amntAutoSensitivity);
		}
		return result;
	}
}
