/*
 * Serializable wrapper around a single raw Map of measurements; the map is null until
 * setMeasurements stores one.
 */
package com.zalmerio.cloud.common;

import java.io.Serializable;
import java.util.Map;

public class CloudMetrics  implements Serializable {

		private static final long serialVersionUID = 5777549843286790727L;
        /**
         * Raw Map, so no key or value types are checked; the reference is stored and returned as
         * given.
         */
        protected Map measurements = null;

		public CloudMetrics() {
			super();
		}

		/**
		 * @return the measurements
		 */
		public Map getMeasurements() {
			return measurements;
		}

		/**
		 * @param measurements the measurements to set
		 */
		public void setMeasurements(Map measurements) {
			this.measurements = measurements;
		}
		

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		 public String toString() {
			  StringBuilder buff = new StringBuilder();
			  buff.append("CloudMetrics [");
			  buff.append("measurements=");
			  // Prints 'null' when no map has been set.
			  buff.append(measurements);
			  buff.append("]");
			  return buff.toString();
		 }

}
