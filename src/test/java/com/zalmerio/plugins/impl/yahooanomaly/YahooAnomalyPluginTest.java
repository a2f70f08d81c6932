/*
 * Drives the yahoo_anomaly plugin's anomaly operation, made through PluginManager with
 * algorithms.json, over 60 one-minute metric slots. It collects the results per algorithm name.
 * Each test builds a series with a spike, a total dataset or a drop, then checks which slot times
 * each algorithm flags. An appender on the operation's logger collects messages at ERROR and
 * above, so a test can require none or a given failure. The test root is set up once for all
 * tests.
 */
package com.zalmerio.plugins.impl.yahooanomaly;

import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyResults;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.FinalAnomalyRequest;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunction;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetric;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetricDataSets;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetricMeta;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyOperation;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import zalmerio.TestRoot;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/** metrics in, anomalies out, through the yahoo_anomaly plugin and its shipped algorithms files. */
class YahooAnomalyPluginTest {
    private static final long STEP = 60_000L;
    private static final int SLOTS = 60;
    /**
     * Aligned to a whole minute, 120 minutes before the current minute, so the 60 slots end an
     * hour ago. At minute 1000 since the epoch, for example, start is minute 880 and the slots run
     * to minute 939.
     */
    private final long start = (System.currentTimeMillis() / STEP - 2 * SLOTS) * STEP;
    private final List<String> errors = new ArrayList<>();
    private AbstractAppender appender;
    /**
     * Null unless a test sets it. JUnit makes a new test instance per test, so a value set in one
     * test does not reach the others.
     */
    private ZalmeRioAnomalyMetricMeta metricMeta;

    @BeforeAll
    static void root() {
        TestRoot.init();
    }

    @BeforeEach
    void captureErrors() {
        appender = new AbstractAppender("anomaly-test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // isMoreSpecificThan(ERROR) holds for ERROR and FATAL.
                if (event.getLevel().isMoreSpecificThan(Level.ERROR)) {
                    errors.add(event.getMessage().getFormattedMessage() + " " + event.getThrown());
                }
            }
        };
        appender.start();
        operationLogger().addAppender(appender);
    }

    @AfterEach
    void stopCapture() {
        // Removed after each test so appenders do not pile up on the shared logger.
        operationLogger().removeAppender(appender);
    }

    private static Logger operationLogger() {
        // Cast to the core Logger, which can take an appender.
        return (Logger) LogManager.getLogger(YahooAnomalyFunctionOperation.class);
    }

    @Test
    void spikeIsTheAnomalyAndTheFlatPartIsNot() throws Exception {
        // Slot 40 holds 25, and every other slot holds 0.
        Map<String, List<AnomalySingleResult>> results = run("", 40, null);

        List<AnomalySingleResult> anomalies = results.get("Anomaly");
        assertEquals(1, anomalies.size());
        assertEquals(start + 40 * STEP, anomalies.get(0).getTime());
        assertEquals(25.0, anomalies.get(0).getValues()[0]);
        // An expected value of 0 against 25 gives a change of 100 percent.
        assertEquals(0f, anomalies.get(0).getExpected());
        assertEquals(100.0, anomalies.get(0).getChangePercent());
        assertEquals(List.of(start + 40 * STEP), times(results.get("Auto Olympic")));
        assertEquals(List.of(start + 40 * STEP), times(results.get("Olympic")));
        assertTrue(results.get("Logs Stopped").isEmpty());
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void totalComparisonFlagsTheSlotWhereTheTotalChanged() throws Exception {
        ZalmeRioAnomalyMetricDataSets total = new ZalmeRioAnomalyMetricDataSets();
        for (int i = 0; i < SLOTS; i++) {
            for (int host = 0; host < 10; host++) {
                // Ten entries per slot, all 0 except 50 at slot 45.
                total.addMetric(new ZalmeRioAnomalyMetric(start + i * STEP, new Object[]{i == 45 ? 50f : 0f}));
            }
        }
        // A spike of -1 leaves the test's own series all zero, so only the total algorithms have
        // anything to flag.
        Map<String, List<AnomalySingleResult>> results = run("", -1, total);
        FinalAnomalyRequest request = new FinalAnomalyRequest();
        request.setTotalMetrics(total);
        new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(request); // a request with its totals serializes

        assertTrue(results.get("Anomaly").isEmpty());
        assertEquals(List.of(start + 45 * STEP), times(results.get("Total Average Anomaly")));
        assertEquals(List.of(start + 45 * STEP), times(results.get("Total Range Anomaly")));
    }

    @Test
    void logsStoppedWhenTheLastSlotFallsToZero() throws Exception {
        float[] values = new float[SLOTS];
        // Slots 0 to 58 hold 7 and slot 59 stays 0; slot 10 is then lowered to 5.
        Arrays.fill(values, 0, SLOTS - 1, 7f);
        values[10] = 5f;
        List<AnomalySingleResult> stopped = run("", values, null).get("Logs Stopped");

        assertEquals(List.of(start + (SLOTS - 1) * STEP), times(stopped));
        // The expected value is 5, the value of slot 10.
        assertEquals(5f, stopped.get(0).getExpected());

        // With slot 20 also at 0, the final zero no longer counts as logs stopping.
        values[20] = 0f;
        assertTrue(run("", values, null).get("Logs Stopped").isEmpty());
    }

    @Test
    void algorithmsOfTheMetricMetaUnderTheConfigurationKeyAreUsed() throws Exception {
        // A per-host algorithms file under configuration key web, matched by the value hostA in
        // the first metadata column.
        Path hostA = Files.createDirectories(TestRoot.init().resolve("plugins/system/yahoo_anomaly/templates/algorithms/web/hostA"));
        Files.writeString(hostA.resolve("default.json"), "{\"algorithmName\": \"Host A\", \"AD_MODEL\": \"SimpleThresholdModel\", \"THRESHOLD\": \"max#30\"}");
        metricMeta = new ZalmeRioAnomalyMetricMeta();
        metricMeta.setMetaDataColumns(new Object[]{"hostA"});

        // configurationKey:web picks that directory; the Host A algorithm flags nothing for the
        // spike of 25, and the default Anomaly result is absent.
        Map<String, List<AnomalySingleResult>> results = run("configurationKey:web", 40, null);

        assertTrue(results.get("Host A").isEmpty());
        assertFalse(results.containsKey("Anomaly"));
    }

    @Test
    void unknownModelTypeIsReported() throws Exception {
        // defaults.TS_MODEL names a model the plugin does not have.
        Map<String, List<AnomalySingleResult>> results = run("defaults.TS_MODEL:NoSuchModel", 40, null);

        for (String algorithm : List.of("Anomaly", "Olympic")) {
            assertFalse(results.containsKey(algorithm));
            // Each of these algorithms gives no result and logs a failure naming the algorithm and
            // the model.
            assertTrue(errors.stream().anyMatch(e -> e.contains("Failed to detect anomaly " + algorithm) && e.contains("NoSuchModel")), errors.toString());
        }
    }

    private Map<String, List<AnomalySingleResult>> run(String parameters, int spike, ZalmeRioAnomalyMetricDataSets total) throws Exception {
        float[] values = new float[SLOTS];
        // A negative spike index leaves all slots at 0.
        if (spike >= 0) {
            values[spike] = 25f;
        }
        return run(parameters, values, total);
    }

    private Map<String, List<AnomalySingleResult>> run(String parameters, float[] values, ZalmeRioAnomalyMetricDataSets total) throws Exception {
        // A new operation for each run, configured to read algorithms.json.
        ZalmeRioAnomalyOperation operation = (ZalmeRioAnomalyOperation) PluginManager.getInstance().createInitializedSubpart(
                new PluginKey("yahoo_anomaly", "anomaly"), "{\"algorithmsFileName\":\"algorithms.json\"}", ConfigurationFileType.JSON);
        operation.updateParameters(parameters);
        ZalmeRioAnomalyFunction function = operation.createFunction();

        ZalmeRioAnomalyFunctionMeta meta = new ZalmeRioAnomalyFunctionMeta();
        meta.setDataStartTime(start);
        meta.setDataStep(STEP);
        // The end is start plus 60 steps, the slot after the last metric.
        meta.setDataEndTime(start + SLOTS * STEP);
        function.init(meta);
        for (int i = 0; i < SLOTS; i++) {
            ZalmeRioAnomalyMetric metric = new ZalmeRioAnomalyMetric(start + i * STEP, new Object[]{values[i]});
            // Every metric carries the same meta, which is null unless a test set one.
            metric.setMeta(metricMeta);
            function.processMetric(metric);
        }
        FinalAnomalyRequest request = new FinalAnomalyRequest();
        // total stays null in tests that pass no total dataset.
        request.setTotalMetrics(total);
        AnomalyResults results = function.getFinalData(request);

        // A TreeMap keyed by algorithm name; a repeated name keeps the later list.
        Map<String, List<AnomalySingleResult>> byName = new TreeMap<>();
        for (AnomalyAlgorithmResult result : results.getAlgorithmResults()) {
            byName.put(result.getName(), result.getAnomaliesResults());
        }
        return byName;
    }

    private static List<Long> times(List<AnomalySingleResult> anomalies) {
        return anomalies.stream().map(AnomalySingleResult::getTime).toList();
    }
}
