/*
 * Filters metric and event records through configured allow-lists and writes each accepted one as
 * JSON to its own log4j logger ("metricinfo" or "metricevent"). Settings come from Configuration
 * and are re-read by isEnabled() once the check interval has passed. The static isMetricEnabled
 * helpers and instance isEnabled overloads let callers test the switch, scope and metric names
 * before building a record. logMetric and logEvent then check the cached switch and sets again
 * through accept.
 */
package zalmerio.eye.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * a utility to send metric information to the metric appender.
 * 
 */
public class MetricRecorder {
	
	public static MetricRecorder recorder = null;
	
	public String ATTR_SCOPE = "scope";
	
	private final ObjectMapper objectMapper = new ObjectMapper();	
	protected Logger metricLog 				= Logger.getLogger("metricinfo");
	protected Logger eventLog 				= Logger.getLogger("metricevent");

	protected boolean isEnabled = false;
	/**
	 * Despite the names, this holds the time of the last reload, while lastUpdateTimeCheck holds
	 * the reload interval in milliseconds.
	 */
	protected long lastUpdateTime = -1L;
	protected long lastUpdateTimeCheck = -1L;
	protected String includeMetrics = "";
	protected String includeEvents = "";
	protected String includeScopes = "";
	/**
	 * Built by splitting the comma-separated property text without trimming, so "a, b" yields "a"
	 * and " b"; an empty set means no filtering.
	 */
	protected Set<String> includeMetricsSet = new HashSet<String>();
	protected Set<String> includeEventSet = new HashSet<String>();
	protected Set<String> includeScopeSet = new HashSet<String>();
	
	
	public MetricRecorder() {
		initParams();
	}
	
	public static MetricRecorder getInstance()  {	
		if (recorder == null) {
			 //synchronized block to avoid race condition
			synchronized (MetricRecorder.class) {
				// Re-checked inside the lock so two threads racing past the outer test build only
				// one instance.
				if (recorder == null) {
					MetricRecorder tmp = new MetricRecorder();
					recorder = tmp;
				}
				
			}
		}
		return recorder;
	}
		
	public boolean isEnabled() {
		// Reloads when more than the interval has passed since the last reload: with
		// lastUpdateTime 1000000 and an interval of 60000, the first call after time 1060000 calls
		// initParams; an interval of zero or less turns reloading off.
		if (lastUpdateTimeCheck > 0 && System.currentTimeMillis() - lastUpdateTimeCheck > lastUpdateTime) {		
			initParams();
		}		
		return isEnabled;
	}	
	
	protected void initParams() {
		
		// Set before the nested isEnabled() below so that call sees no elapsed time and does not
		// reload again.
		lastUpdateTime = System.currentTimeMillis();
		isEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metric.recorder.isEnabled", true);
		lastUpdateTimeCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("metric.recorder.checkInterval", 60000L); //default 60 sec
					
		if (isEnabled()) {
			String str = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeMetrics", includeMetrics);
						
			// Sets are rebuilt only when the new text differs ignoring case; when it is disabled,
			// the lists keep their old values.
			if (str != includeMetrics) {
				//only init set if str is different
				
				if (!str.equalsIgnoreCase(includeMetrics)) {
					includeMetricsSet = Arrays.stream(str.split(",")).collect(Collectors.toSet());
				}
				
				includeMetrics = str;
			}	
			
			str = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeScopes", includeScopes);
			
			if (str != includeScopes) {
				//only init set if str is different
				
				if (!str.equalsIgnoreCase(includeScopes)) {
					includeScopeSet = Arrays.stream(str.split(",")).collect(Collectors.toSet());
				}
				
				includeScopes = str;
			}
						
			str = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeEvents", includeEvents);
			if (str != includeEvents) {
				//only init set if str is different
				if (!str.equalsIgnoreCase(includeEvents)) {
					includeEventSet = Arrays.stream(str.split(",")).collect(Collectors.toSet());
				}
				
				includeEvents = str;
			}			
		}		
	}
	public boolean isEnabled(String scope) {
		// Empty scope set admits every scope.
		return isEnabled() && (includeScopeSet.isEmpty() || includeScopeSet.contains(scope));
	}
	public boolean isEnabled(String scope, String metric) {
		return isEnabled(scope) && (includeMetricsSet.isEmpty() || includeMetricsSet.contains(metric));
	}
	
    public static boolean isMetricEnabled() {
    	return MetricRecorder.getInstance().isEnabled();
    }
    
    public static boolean isMetricEnabled(String scope) {
    	return MetricRecorder.getInstance().isEnabled(scope);
    }
    
    public static boolean isMetricEnabled(String scope, String metric) {	
    	return MetricRecorder.getInstance().isEnabled(scope, metric);
    }
    
	/**
	 * Uses the cached isEnabled field rather than isEnabled(), so calling this alone never
	 * triggers a reload; the scope comes from the "scope" attribute.
	 */
	public void logMetric(MetricInfo info) {
		
 		try {	 			
 		     // filter whether we should log the metrics or not
 		     
 				if (this.isEnabled && accept(includeMetricsSet, info.getMetric()) &&	accept(includeScopeSet,(String) info.getAttributes().get(ATTR_SCOPE))) {
 	 				
 	 				String data  = objectMapper.writeValueAsString(info);				
 	 				
 	 				metricLog.info(data);
 				}
 			
 		}	
 		catch(Exception e) {
 			// Any failure, including serialization, is printed and swallowed, so logging never
 			// throws to the caller.
 			e.printStackTrace();
 		}
 	}		
	
	/**
	 * 
	 * @param set items to include, an empty set accepts everything
	 * @param key to validate, an empty key is always accepted
	 * @return true if the key is accepted
	 */
	protected boolean accept(Set<String> set, String key) {
		if (!set.isEmpty() ) {
 			// A key that StringUtil.isEmpty reports as empty passes even a non-empty set, so
 			// records without a name or scope are never filtered out.
 			if (!StringUtil.isEmpty(key) && !set.contains(key)) {
 				return false; 
 			}
 		}
		
		return true;		
	}
	
	
	
 	/**
 	 * Same filtering as logMetric, with the event set in place of the metric set.
 	 */
 	public void logEvent(MetricEvent event) {	
 		
 		try {
 			
 			   // filter whether we should log the event or not
 				if (this.isEnabled && accept(includeEventSet, event.getEvent()) && accept(includeScopeSet, (String) event.getAttributes().get(ATTR_SCOPE))) {
 	 							
 	 				
 	 				String data  = objectMapper.writeValueAsString(event);			
 					
 	 				eventLog.info(data);
 				}
 			
 		}	
 		catch(Exception e) {
 			e.printStackTrace();
 		}
 	}	
 	
 	
 	@Builder
 	@Data
	public static class MetricInfo {
		String metric;
		/**
		 * Millisecond clock scaled to nanoseconds, so the value only has millisecond precision;
		 * 1700000000000 ms becomes 1.7e18, within long range.
		 */
		@Builder.Default long startTimeUnixNano = System.currentTimeMillis() * 1000000L;
		@Builder.Default long timeUnixNano = System.currentTimeMillis() * 1000000L;
		Number value; //support both int value and double value
		/**
		 * Builder.Default gives each built instance its own map.
		 */
		@Builder.Default Map<String, String> attributes = new HashMap<String, String>();		
	}
 	
 	
 	@Builder
 	@Data
	public static class MetricEvent { 		
		String event;
		String eventName;
		@Builder.Default long timeUnixNano = System.currentTimeMillis() * 1000000L;			
		@Builder.Default Map<String, String> attributes = new HashMap<String, String>();		
	}

}
