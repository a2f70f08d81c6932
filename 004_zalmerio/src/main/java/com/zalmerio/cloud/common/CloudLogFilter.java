package com.zalmerio.cloud.common;

import java.io.Serializable;

/**
 * There are no setters, so the limits are fixed by the constructor. -1 and null each turn their
 * limit off.
 */
public class CloudLogFilter  implements Serializable {

		/**
		 * Must stay as it is for instances serialized earlier to still be read.
		 */
		private static final long serialVersionUID = 2174659902313367515L;

		/** Time of the first record to return, -1 for no limit. */
		private long startTime;

		/** Time the returned records end before, -1 for no limit. */
		private long endTime;

		/** The last line already read: only the lines after it are returned, null for all. */
		private String line;

		/**
		 * @param startTime
		 * @param endTime
		 * @param line
		 */
		public CloudLogFilter(long startTime, long endTime, String line) {
			super();
			this.startTime = startTime;
			this.endTime = endTime;
			this.line = line;
		}

		/**
		 * @return the startTime
		 */
		public long getStartTime() {
			return startTime;
		}

		/**
		 * @return the endTime
		 */
		public long getEndTime() {
			return endTime;
		}

		/**
		 * @return the line
		 */
		public String getLine() {
			return line;
		}
}
