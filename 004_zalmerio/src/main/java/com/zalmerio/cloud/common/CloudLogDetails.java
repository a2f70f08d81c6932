/*
 * Carries a log's id and name together with the id and version of the application it belongs to.
 * All four are fixed by the constructor and read through getters, and toString lists them all.
 */
package com.zalmerio.cloud.common;

import java.io.Serializable;

public class CloudLogDetails  implements Serializable {

		/**
		 * A fixed serial id keeps serialized forms readable while the fields stay the same.
		 */
		private static final long serialVersionUID = -3381730468522712934L;

		private String logId;

		private String logName;

		private String applicationId;

		private String applicationVersion;

		/**
		 * @param logId
		 * @param logName
		 * @param applicationId
		 * @param applicationVersion
		 */
		public CloudLogDetails(String logId, String logName, String applicationId, String applicationVersion) {
			super();
			this.logId = logId;
			this.logName = logName;
			this.applicationId = applicationId;
			this.applicationVersion = applicationVersion;
		}

		/**
		 * @return the logId
		 */
		public String getLogId() {
			return logId;
		}

		/**
		 * @return the logName
		 */
		public String getLogName() {
			return logName;
		}

		/**
		 * @return the applicationId
		 */
		public String getApplicationId() {
			return applicationId;
		}

		/**
		 * @return the applicationVersion
		 */
		public String getApplicationVersion() {
			return applicationVersion;
		}

		public String toString() {
			return "CloudLogDetails [logId=" + logId + ", logName=" + logName + ", applicationId=" + applicationId
					+ ", applicationVersion=" + applicationVersion + "]";
		}
}
