package com.zalmerio.cloud.common;

import java.io.Serializable;

/**
 * Two mutable long marks for a log: the latest record and the creation time. There is no no-arg
 * constructor, so both values must be supplied.
 */
public class CloudLogState  implements Serializable {

		private static final long serialVersionUID = -6028334432099366994L;
		
		private long latestLogRecord;
		private long logCreationTime;
		
		
		/**
		 * @param latestLogRecord
		 * @param logCreationTime
		 */
		public CloudLogState(long latestLogRecord, long logCreationTime) {
			super();
			this.latestLogRecord = latestLogRecord;
			this.logCreationTime = logCreationTime;
		}
		
		/**
		 * @return the latestLogRecord
		 */
		public long getLatestLogRecord() {
			return latestLogRecord;
		}
		/**
		 * @param latestLogRecord the latestLogRecord to set
		 */
		public void setLatestLogRecord(long latestLogRecord) {
			this.latestLogRecord = latestLogRecord;
		}
		/**
		 * @return the logCreationTime
		 */
		public long getLogCreationTime() {
			return logCreationTime;
		}
		/**
		 * @param logCreationTime the logCreationTime to set
		 */
		public void setLogCreationTime(long logCreationTime) {
			this.logCreationTime = logCreationTime;
		}
		
}
