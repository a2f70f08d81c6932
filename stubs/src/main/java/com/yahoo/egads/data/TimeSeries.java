/*
 * Stand-in for EGADS (Yahoo's Extensible Generic Anomaly Detection System, com.yahoo.egads), which no package
 * registry serves: a metric as a time-ordered series of (time, value) entries. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TimeSeries {

    public static class Entry {
        public long time;
        public float value;
        public long logicalIndex;

        public Entry(long time, float value) {
            this.time = time;
            this.value = value;
        }
    }

    public static class DataSequence extends ArrayList<Entry> {
        private static final long serialVersionUID = 1L;

        public DataSequence() {
        }

        /** One zero-valued entry per period from {@code from} to {@code to}, both included. */
        public DataSequence(long from, long to, long period) {
            if (period <= 0) {
                throw new IllegalArgumentException("The period must be positive: " + period);
            }
            for (long time = from; time <= to; time += period) {
                add(new Entry(time, 0f));
            }
        }

        public DataSequence(Long[] times, Float[] values) throws Exception {
            if (times.length != values.length) {
                throw new Exception("Times and values differ in length: " + times.length + " / " + values.length);
            }
            for (int i = 0; i < times.length; i++) {
                add(new Entry(times[i], values[i]));
            }
        }

        /** Numbers the entries by how many periods they lie after {@code firstTimeStamp}. */
        public void setLogicalIndices(long firstTimeStamp, long period) {
            for (int i = 0; i < size(); i++) {
                get(i).logicalIndex = period > 0 ? (get(i).time - firstTimeStamp) / period : i;
            }
        }

        public Long[] getTimes() {
            Long[] times = new Long[size()];
            for (int i = 0; i < times.length; i++) {
                times[i] = get(i).time;
            }
            return times;
        }

        public Float[] getValues() {
            Float[] values = new Float[size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = get(i).value;
            }
            return values;
        }
    }

    public DataSequence data = new DataSequence();

    public void append(long time, float value) throws Exception {
        if (!data.isEmpty() && time <= lastTime()) {
            throw new Exception("Time stamps must increase: " + time + " after " + lastTime());
        }
        data.add(new Entry(time, value));
    }

    public int size() {
        return data.size();
    }

    public long startTime() {
        return data.get(0).time;
    }

    public long lastTime() {
        return data.get(data.size() - 1).time;
    }

    /** The smallest gap between two consecutive entries, 0 with fewer than two entries. */
    public long minimumPeriod() {
        long min = 0;
        for (int i = 1; i < data.size(); i++) {
            long gap = data.get(i).time - data.get(i - 1).time;
            if (min == 0 || gap < min) {
                min = gap;
            }
        }
        return min;
    }

    /** The most frequent gap between two consecutive entries (the smallest on a tie), 0 with fewer than two entries. */
    public long mostFrequentPeriod() {
        Map<Long, Integer> counts = new HashMap<>();
        long best = 0;
        int bestCount = 0;
        for (int i = 1; i < data.size(); i++) {
            long gap = data.get(i).time - data.get(i - 1).time;
            int count = counts.merge(gap, 1, Integer::sum);
            if (count > bestCount || (count == bestCount && gap < best)) {
                best = gap;
                bestCount = count;
            }
        }
        return best;
    }
}
