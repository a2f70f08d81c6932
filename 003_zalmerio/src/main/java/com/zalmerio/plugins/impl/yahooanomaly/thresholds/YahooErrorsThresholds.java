/*
 * Derives one threshold per error metric from the gap between the observed and expected series. It
 * then turns the threshold of one configured metric into a min/max band around each prediction.
 * Call tune after both series and the config are set, and before the first computeThresholds,
 * because the band is built from the map that tune fills. Subclasses decide how one list of errors
 * becomes a single threshold.
 */
package com.zalmerio.plugins.impl.yahooanomaly.thresholds;

import com.yahoo.egads.data.AnomalyErrorStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class YahooErrorsThresholds extends YahooAbstractThresholds {
	protected AnomalyErrorStorage errorStorage = new AnomalyErrorStorage();
	/**
	 * Keyed by error metric name. A value may be null when the subclass cannot compute a
	 * threshold, for example because its config keys are missing.
	 */
	protected Map<String,Float> threshold = new HashMap<String,Float>();
	protected Float[] thresholdErrors = null;
	
	@Override
	public void tune() {
		HashMap<String, ArrayList<Float>> errorsMap = errorStorage.initAnomalyErrors(
				observedSeries, expectedSeries);
		// Walks positions 0 to n-1 of the index-to-error map. A metric that already has an entry
		// is kept, so calling tune again does not replace earlier thresholds.
		for(int i = 0; i < errorStorage.getIndexToError().keySet().size(); i++){
			if (!threshold.containsKey(errorStorage.getIndexToError().get(i))) {
				Float[] fArray = errorsMap.get(errorStorage.getIndexToError()
						.get(i)).toArray(
						new Float[errorsMap.get(errorStorage.getIndexToError()
								.get(i)).size()]);
				threshold.put(errorStorage.getIndexToError().get(i),
						getSensivityThreshold(fArray));
			}
		}
	}
	
	protected abstract Float getSensivityThreshold(Float [] fArray);
	
	@Override
	public YahooThresholdValues computeThresholds(float obs_val, float pred_val) {
		errorStorage.computeErrorMetrics(pred_val, obs_val);
		// The array is built once, on the first call, and then reused, so later changes to the
		// threshold map are not seen. Negative thresholds are stored as their absolute value, and
		// null ones leave their slot null.
		if (thresholdErrors == null) {
			// initialize our threshold
			thresholdErrors = new Float[errorStorage.getErrorToIndex().size()];
			for (Map.Entry<String, Float> entry2 : threshold.entrySet()) {
				if (entry2.getValue() != null) {
					thresholdErrors[errorStorage.getErrorToIndex().get(entry2.getKey())] = Math
							.abs(entry2.getValue());
				}
			}
		}
		YahooThresholdValues result = null;
		String thresholdErrorType = config.getProperty("THRESHOLD_ERROR_TYPE",
				"mae");
		// Returns null when the configured metric (default "mae") is unknown or has no threshold.
		// Example: prediction 10 and threshold 3 give the band 7 to 13. With
		// THRESHOLD_POSITIVE_ONLY true, prediction 2 and threshold 3 give -1 to 5, which is
		// clamped to 0 to 5.
		if (errorStorage.getErrorToIndex().containsKey(thresholdErrorType)
				&& thresholdErrors[errorStorage.getErrorToIndex().get(thresholdErrorType)] != null) {
			int index = errorStorage.getErrorToIndex().get(thresholdErrorType);
			Float threshold = thresholdErrors[index];
			Float min = new Float(pred_val - threshold.floatValue());
			Float max = new Float(pred_val + threshold.floatValue());
			String thresholdPositiveOnly = config.getProperty("THRESHOLD_POSITIVE_ONLY",
					"false");
			if (thresholdPositiveOnly.equalsIgnoreCase("true") && (min < 0)) {
				min = new Float(0.0f);
			}
			result = new YahooThresholdValues(min, max);
		}
		return result;
	}
}
