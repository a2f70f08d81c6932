/*
 * Serializable value naming one metric type, plus a Properties bag of extra attributes that
 * toString prints.
 */
package com.zalmerio.cloud.common;

import java.io.Serializable;
import java.util.Properties;

public class CloudMetric  implements Serializable {

		private static final long serialVersionUID = 9021949565693672279L;

		private String metricType = null;

		/**
		 * Starts as an empty Properties for the no-argument and one-argument constructors, so
		 * getAdditionalInfo returns non-null unless a null is passed in later.
		 */
		private Properties additionalInfo = new Properties();
	
		public CloudMetric() {
			super();
		}
		
		/**
		 * @param metricType
		 */
		public CloudMetric(String metricType) {
			super();
			this.metricType = metricType;
		}

		/**
		 * @param metricType
		 * @param additionalInfo
		 */
		public CloudMetric(String metricType, Properties additionalInfo) {
			super();
			this.metricType = metricType;
			// Stores the given reference as is, so a null here replaces the default empty
			// Properties.
			this.additionalInfo = additionalInfo;
		}


		/**
		 * @return the metricType
		 */
		public String getMetricType() {
			return metricType;
		}


		/**
		 * @param metricType the metricType to set
		 */
		public void setMetricType(String metricType) {
			this.metricType = metricType;
		}


		/**
		 * @return the additionalInfo
		 */
		public Properties getAdditionalInfo() {
			return additionalInfo;
		}


		/**
		 * @param additionalInfo the additionalInfo to set
		 */
		public void setAdditionalInfo(Properties additionalInfo) {
			this.additionalInfo = additionalInfo;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		 public String toString() {
			  StringBuilder buff = new StringBuilder();
			  buff.append("CloudMetric [metricType=");
			  buff.append(metricType);
			  buff.append(", additionalInfo=");
			  // Properties prints in map form, such as {unit=ms}, and a null shows as 'null'.
			  buff.append(additionalInfo);
			  buff.append("]");
			  return buff.toString();
		 }

}
