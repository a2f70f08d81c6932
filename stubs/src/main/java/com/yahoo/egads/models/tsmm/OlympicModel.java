/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: the "Olympic" forecast. Only the members
 * ZalmeRio calls.
 * The expected value of a slot is the mean of the values seen one, two ... NUM_WEEKS base windows earlier, for each
 * base window (BASE_WINDOWS, counted in slots of the trained series; default 1), after dropping the NUM_TO_DROP
 * highest and lowest of them (as in Olympic scoring). History before MODEL_START (epoch ms) is not used. A slot
 * without any history is expected to hold what was observed in it (NaN when nothing was).
 */
package com.yahoo.egads.models.tsmm;

import com.yahoo.egads.data.TimeSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OlympicModel extends TimeSeriesAbstractModel {
    protected final List<Long> baseWindows = new ArrayList<>();
    protected final int numWeeks;
    protected final int numToDrop;
    protected final long modelStart;
    protected final Map<Long, Float> history = new HashMap<>();
    protected long step = 0;

    public OlympicModel(Properties config) {
        super(config);
        for (String window : config.getProperty("BASE_WINDOWS", "").split(",")) {
            if (window.trim().length() > 0 && Long.parseLong(window.trim()) > 0) {
                baseWindows.add(Long.parseLong(window.trim()));
            }
        }
        if (baseWindows.isEmpty()) {
            baseWindows.add(1L);
        }
        numWeeks = Integer.parseInt(config.getProperty("NUM_WEEKS", "8").trim());
        numToDrop = Integer.parseInt(config.getProperty("NUM_TO_DROP", "0").trim());
        modelStart = Long.parseLong(config.getProperty("MODEL_START", "0").trim());
    }

    @Override
    public void reset() {
        history.clear();
        step = 0;
    }

    @Override
    public void train(TimeSeries.DataSequence data) {
        TimeSeries series = new TimeSeries();
        series.data = data;
        step = series.mostFrequentPeriod();
        for (TimeSeries.Entry entry : data) {
            if (entry.time >= modelStart && !Float.isNaN(entry.value)) {
                history.put(entry.time, entry.value);
            }
        }
    }

    @Override
    public void predict(TimeSeries.DataSequence sequence) {
        for (TimeSeries.Entry entry : sequence) {
            Set<Long> times = new LinkedHashSet<>();
            for (long window : baseWindows) {
                for (int week = 1; week <= numWeeks && step > 0; week++) {
                    times.add(entry.time - week * window * step);
                }
            }
            List<Float> values = new ArrayList<>();
            for (Long time : times) {
                Float value = history.get(time);
                if (value != null) {
                    values.add(value);
                }
            }
            if (values.isEmpty()) {
                Float seen = history.get(entry.time);
                entry.value = seen != null ? seen : Float.NaN;
                continue;
            }
            Collections.sort(values);
            if (values.size() > 2 * numToDrop) {
                values = values.subList(numToDrop, values.size() - numToDrop);
            }
            double sum = 0;
            for (Float value : values) {
                sum += value;
            }
            entry.value = (float) (sum / values.size());
        }
    }
}
