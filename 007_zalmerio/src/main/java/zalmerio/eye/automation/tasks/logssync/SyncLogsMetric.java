/*
 * Builds the metric attributes, filters and timestamps for a single directory sync run, and sends
 * them to MetricRecorder as events or measured values. A caller first calls init(), which does
 * work only when metrics are enabled. It then builds the shared attributes once from the task
 * fields and the directory runner's request, and reads the file filters from configuration. Each
 * later metricEvent or metricInfo call merges those shared attributes into the per-call map,
 * stamps the current time in nanoseconds, and records it. accept() decides which file results are
 * reported, and the create* helpers build the mutable per-file and summary maps those calls take.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.MetricRecorder;

/**
 * Lombok generates the getters, setters and builder, so getKey() and getTaskName() used below are
 * plain field reads.
 */
@Data
@Builder
public class SyncLogsMetric {

    public static final Logger log = Logger.getLogger(SyncLogsMetric.class);

    protected SyncLogsDirectoryRunner directoryRunner;
    protected String key = null;
    protected String taskId = null;
    protected String taskName = null;
    protected String remoteAccId;
    protected String remoteAccName;
    /**
     * Replaced from configuration by initFilters(), so its value only matters when metrics are
     * disabled or init() was never called.
     */
    protected boolean changeFilesOnly = true;
    protected Pattern filesToIncludePat;
    protected Map<String, String> attributes;
    protected SyncLogsDirectorySummary summary;

    public SyncLogsMetric init() {
        // A non-null attributes map marks the object as already initialised, so a repeated init()
        // keeps the first summary and attributes instead of resetting them.
        if (MetricRecorder.isMetricEnabled() && attributes == null) {
            summary = new SyncLogsDirectorySummary();
            attributes = buildMetricAttributes();
            initFilters();
        }
        return this;
    }

    protected void initFilters() {
        changeFilesOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metric.recorder.flux.changeFilesOnly", true);
        // An empty or blank property leaves filesToIncludePat null, which lets accept() pass every
        // path.
        String filesToInclude = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.flux.filesToInclude", "").trim();
        if (!filesToInclude.isEmpty()) {
            try {
                filesToIncludePat = Pattern.compile(filesToInclude);
            } catch (Exception e) {
                // On a bad regex the pattern stays null, so the filter is dropped rather than
                // rejecting every file.
                log.error("Failed to load files to include " + filesToInclude, e);
            }
        }
    }

    public String getPrintedSummary() {
        return summary == null ? "" : JSONUtil.stringify(summary);
    }

    public SyncLogsDirectorySummary getSyncSummary() {
        // Created lazily so callers can collect summary data even when init() skipped creating it.
        if (summary == null) summary = new SyncLogsDirectorySummary();
        return summary;
    }



    public Map<String, String> buildMetricAttributes() {

            if (MetricRecorder.isMetricEnabled()) {
                SynclogsDiretoryRequest request = directoryRunner.getRequest();
                request.getConfig();
                MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
                // With no task id there is nothing to look up, and the app tags attribute becomes
                // an empty string.
                HashSet<MetaData> appTags = ((taskId != null) ? metaDataMgr.getMetaDatasByXplgObject("Task", taskId) : null);
                String appTagsString = appTags == null ? "" : appTags.stream().map(ad -> ad.getName()).collect(Collectors.joining(","));

                String directoryRunnerKey = directoryRunner.getDirectoryRunnerKey();
                String name = taskName == null ? getKey() : taskName + " " + directoryRunnerKey;
                // For example, task id T1, runner key dirA and a clock of 1000 ms give
                // T1_dirA_1000, and with no task id the result is dirA_1000.
                String processId = (taskId != null ? taskId + "_" : "") + directoryRunnerKey + "_" + System.currentTimeMillis();
                String processName = taskName == null ? directoryRunnerKey : taskName + " " + directoryRunnerKey;
                // Falls back from the builder value to the request and then to an empty string,
                // and stores the result back in the field for later calls.
                if (remoteAccId == null) {
                    remoteAccId = request.getRemoteAccountId();
                    if (remoteAccId == null) remoteAccId = "";
                }
                if (remoteAccName == null) {
                    remoteAccName = request.getRemoteAccountName();
                    if (remoteAccName == null) remoteAccName = "";
                }

                // Map.of rejects null values, which is why every entry above is defaulted to an
                // empty string. The result is also unmodifiable, so metric calls only ever copy
                // from it.
                Map<String, String> attributes = Map.of(
                        SyncLogsMetricsConstants.ATTR_NAME_TASK_NAME, getTaskName() != null ? getTaskName() : "",
                        SyncLogsMetricsConstants.ATTR_NAME_TASK_ID, getTaskId() != null ? getTaskId() : "",
                        SyncLogsMetricsConstants.ATTR_NAME_APP_TAGS, appTagsString,
                        SyncLogsMetricsConstants.ATTR_NAME_SOURCE_NODE_ID, remoteAccId,
                        SyncLogsMetricsConstants.ATTR_NAME_SOURCE_NODE_NAME, remoteAccName,
                        SyncLogsMetricsConstants.ATTR_NAME_JOB_ID, processId,
                        SyncLogsMetricsConstants.ATTR_NAME_JOB_NAME, processName,
                        SyncLogsMetricsConstants.ATTR_SCOPE, SyncLogsMetricsConstants.SCOPE_NAME
                );
                return attributes;
            }
            return new HashMap<>();
        }

        public boolean accept(SyncLogsFileResult syncLogsFileResult) {
            boolean result = true;
            // Unchanged files are rejected before the path check when changeFilesOnly is set.
            if (changeFilesOnly && !syncLogsFileResult.isChanged()) return false;
            if (filesToIncludePat != null) {
                result = false;
                SyncLogsFileMeta fileMeta = syncLogsFileResult.getFileMeta();
                if (fileMeta != null) {
                    String filePath = fileMeta.getFilePath();
                    if (filePath != null) {
                        // matches() tests the whole path, so the pattern .*\.log accepts /x/a.log
                        // but not /x/a.log.1.
                        result = filesToIncludePat.matcher(filePath).matches();
                    }
                }
            }
            return result;
        }

        public Map<String, String> createSummaryAttributes() {
            // Returned as a HashMap so that metricEvent or metricInfo can putAll the shared
            // attributes into it.
            return  new HashMap<>(Map.of(SyncLogsMetricsConstants.ATTR_SUMMARY, summary == null ? "" : getPrintedSummary()));
        }

        public Map<String, String> createAttributesForSyncLogsFileResult(SyncLogsFileResult syncLogsFileResult) {
            File repositoryRootDirectory = directoryRunner.getRepositoryRootDirectory();
            SynclogsDiretoryRequest request = directoryRunner.getRequest();

            SyncLogsFileMeta meta = syncLogsFileResult.getFileMeta();
            int type = syncLogsFileResult.getType();
            String state = getSyncFileTypeName(type);
            String path = repositoryRootDirectory != null && repositoryRootDirectory.getPath() != null ? repositoryRootDirectory.getPath() : "";
            // Requires a non-null file meta and file name, because Map.of rejects null values. The
            // copy into a HashMap keeps the result writable for the later merge.
            return new HashMap<>(Map.of(
                    SyncLogsMetricsConstants.ATTR_NAME_DIRECTORY, path,
                    SyncLogsMetricsConstants.ATTR_NAME_FILENAME, meta.getFileName(),
                    SyncLogsMetricsConstants.ATTR_NAME_FILE_LENGTH, String.valueOf(meta.getLength()),
                    SyncLogsMetricsConstants.ATTR_NAME_START_POS, String.valueOf(syncLogsFileResult.getStartPos()),
                    SyncLogsMetricsConstants.ATTR_DATA_SYNC_FILE_STATE, state
            ));
        }

        // Maps the numeric file result type to its display name
        protected String getSyncFileTypeName(int type) {
            // Any type outside 1 to 8, such as 0 or 9, falls through to an empty state name.
            switch (type) {
                case 1:
                    return "NEW";
                case 2:
                    return "NOT CHANGE";
                case 3:
                    return "UPDATE";
                case 4:
                    return "DELETE";
                case 5:
                    return "FAIL";
                case 6:
                    return "CHANGE";
                case 7:
                    return "CHECKSUM";
                case 8:
                    return "COMPLETED";
            }
            return "";
        }

        public void metricEvent(String event, String eventName, Map<String, String> extraAttributes) {
            if (MetricRecorder.isMetricEnabled()) {
                if (extraAttributes == null) {
                    extraAttributes = attributes;
                } else {
                    if (attributes != null) {
                        // Changes the caller's map in place, and the shared attributes overwrite
                        // any of its entries with the same key.
                        extraAttributes.putAll(attributes);
                    }
                }
                MetricRecorder.MetricEvent metricEvent = MetricRecorder.MetricEvent.builder()
                        .event(event)
                        .eventName(eventName)
                        .timeUnixNano(convertTimeToNano(System.currentTimeMillis()))
                        .attributes(extraAttributes)
                        .build();
                MetricRecorder.getInstance().logEvent(metricEvent);
            }
        }

        public void metricInfo(String metric, long startTime, Number value, Map<String, String> extraAttributes) {
            if (MetricRecorder.isMetricEnabled()) {
                if (extraAttributes == null) {
                    extraAttributes = attributes;
                } else {
                    if (attributes != null) {
                        extraAttributes.putAll(attributes);
                    }
                }
                MetricRecorder.MetricInfo info = MetricRecorder.MetricInfo.builder()
                        .metric(metric)
                        .startTimeUnixNano(convertTimeToNano(startTime))
                        .timeUnixNano(convertTimeToNano(System.currentTimeMillis()))
                        .value(value)
                        .attributes(extraAttributes).build();
                MetricRecorder.getInstance().logMetric(info);
            }
        }

        public long convertNanoToMillisconds(long time) {
            // Integer division truncates, so 2,999,999 ns gives 2 ms.
            return time / 1000000L;
        }

        public long convertTimeToNano(long time, long nanoTime) {
            // Keeps only the sub-millisecond part of nanoTime. For example, 1500 ms with nanoTime
            // 2,345,678 gives 1,500,000,000 + 345,678 = 1,500,345,678.
            return time * 1000000L + (nanoTime % 1000000L);
        }

        public long convertTimeToNano(long time) {
            return convertTimeToNano(time, 0L);
        }

    }
