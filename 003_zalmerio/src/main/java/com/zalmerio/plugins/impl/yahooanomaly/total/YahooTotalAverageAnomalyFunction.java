/*
 * Merges totalList and dataList into a single series. Each point is the total divided by the
 * largest count in totalList, minus the data value at the same time. The two lists are walked
 * together like a sorted merge, so points pair up correctly only when both are ordered by
 * ascending time. The result has one series, or none if no point with a positive time is produced.
 */
package com.zalmerio.plugins.impl.yahooanomaly.total;

import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.Iterator;

public class YahooTotalAverageAnomalyFunction extends
		YahooTotalAnomalyFunction {
	public ArrayList<TimeSeries> processTimeSeries() {
		ArrayList<TimeSeries> result = new ArrayList<TimeSeries>();
		
		if ((totalList != null) && (dataList != null)) {
			// Every total value is divided by this one maximum count, not by its own count.
			int maxCount = 0;
			
			for (YahooTotalAnomalyMetric yahooTotalAnomalyMetric : totalList) {
				int count = yahooTotalAnomalyMetric.getCount();
				if (count > maxCount) {
					maxCount = count;
				}
			}
			
			Iterator<YahooTotalAnomalyMetric> totalIter = totalList.iterator();
			Iterator<YahooTotalAnomalyMetric> iterator = dataList.iterator();
			YahooTotalAnomalyMetric totalAnomalyMetric = totalIter.hasNext() ? totalIter.next() : null;
			YahooTotalAnomalyMetric dataAnomalyMetric = iterator.hasNext() ? iterator.next() : null;
			
			// Each pass uses either both heads, when their times match, or only the earlier one,
			// and advances whichever heads were used. Example: totals at times 1 and 2 and data at
			// times 2 and 3 give total@1 alone, then both @2, then data@3 alone.
			while ((totalAnomalyMetric != null) || (dataAnomalyMetric != null)) {
				float range = 0.0f;
				long time = 0;
				
				YahooTotalAnomalyMetric tmpTotal = totalAnomalyMetric;
				YahooTotalAnomalyMetric tmpData = dataAnomalyMetric;
				
				if ((tmpTotal != null) && (tmpData != null)) {
					boolean equals = (tmpTotal.getTime() == tmpData.getTime());
					if (tmpTotal.getTime() <= tmpData.getTime()) {
						totalAnomalyMetric = totalIter.hasNext() ? totalIter.next() : null;
						if (!equals) { // different times: use only the earlier one
							tmpData = null;
						}
					}

					if ((tmpData != null) && (tmpData.getTime() <= tmpTotal.getTime())) {
						dataAnomalyMetric = iterator.hasNext() ? iterator
								.next() : null;
						if (!equals) { // different times: use only the earlier one
							tmpTotal = null;
						}
					}
				} else if ((tmpTotal == null) && (tmpData != null)) {
					dataAnomalyMetric = iterator.hasNext() ? iterator
							.next() : null;					
				} else if ((tmpData == null) && (tmpTotal != null)) {
					totalAnomalyMetric = totalIter.hasNext() ? totalIter.next() : null;
				}
				
				// A data point with no total gives its negated value. A total alone gives
				// total/maxCount. Example of a pair: total 30, maxCount 3 and data 4 give 6.
				if (tmpTotal == null) {
					range = 0.0f - tmpData.getValue();
					time = tmpData.getTime();
				} else if (tmpData == null) {
					range = tmpTotal.getValue() / maxCount;
					time = tmpTotal.getTime();
				} else {
					range = tmpTotal.getValue() / maxCount - tmpData.getValue();					
					time = tmpTotal.getTime();
				}
				
				// update data
				if (time > 0) {
					TimeSeries series = new TimeSeries();
	
					if (result.size() > 0) {
						series = result.get(0);
					} else {
						result.add(series);
					}
	
					// If append throws, the error is logged and only that point is lost.
					try {
						series.append(time, new Float(range));
					} catch (Exception e) {
						if (log != null) {
							log.error("Failed to process total metric " + time + " , " + range);
						}
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public String getDescription() {
		return "Total Average";
	}
}
