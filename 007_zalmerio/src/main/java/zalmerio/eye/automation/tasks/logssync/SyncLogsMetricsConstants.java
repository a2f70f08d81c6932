/*
 * Holds the string identifiers used when tagging sync metrics: scope names, metric names, event
 * and audit names, and attribute keys together with a few attribute values. Every field of an
 * interface is implicitly public, static and final, so the constants declared without those
 * modifiers behave the same as the rest. SyncLogsMetric puts the task, app tag, source node, job
 * and scope keys on every record, and uses the directory, filename, length, start position and
 * file state keys for each file. Because its maps are built with Map.of, any keys used together in
 * one map must stay distinct strings, or construction throws IllegalArgumentException.
 */
package zalmerio.eye.automation.tasks.logssync;

public interface SyncLogsMetricsConstants {

    /**
     * Stored under the scope key in the shared attributes that SyncLogsMetric builds, so every
     * record it emits carries this value.
     */
    public String SCOPE_NAME = "xplg.flux.data-sync";

    /**
     * A separate scope value for administrative records, kept apart from the data sync scope
     * above.
     */
    public String ADMIN_SCOPE_NAME = "xplg.flux.data-sync.admin";

    /**
     * Received-data counters, split into chunk count and compressed and uncompressed byte totals.
     */
    public static final String METRIC_SYSTEM_IO_CHUNKS_RECEIVED = "system.io.chunks.received";

    public static final String METRIC_SYSTEM_IO_BYTES_RECEIVED_COMPRESSED = "system.io.bytes.received.compressed";

    public static final String METRIC_SYSTEM_IO_BYTES_RECEIVED_UNCOMPRESSED = "system.io.bytes.received.uncompressed";

    /**
     * Byte totals measured on the source and on the destination file systems.
     */
    public static final String METRIC_FILESYSTEM_BYTES_SOURCE = "filesystem.bytes.source";

    public static final String METRIC_FILESYSTEM_BYTES_DESTINATION = "filesystem.bytes.destination";


    /**
     * System-wide gauges counting jobs, nodes and source directories, followed by file system
     * capacity and I/O or network byte counters.
     */
    public static final String  METRIC_SYSTEM_JOBS_RUNNING_COUNT = "system.jobs.running.count";

    public static final String  METRIC_SYSTEM_JOBS_CONFIGURED_COUNT = "system.jobs.configured.count";

    public static final String  METRIC_SYSTEM_NODES_SOURCE_COUNT = "system.nodes.source.count";

    public static final String  METRIC_SYSTEM_NODES_DESTINATION_COUNT = "system.nodes.destination.count";

    public static final String  METRIC_SYSTEM_SOURCE_DIRECTORIES = "system.directories.source.count";

    public static final String  METRIC_SYSTEM_FILESYSTEM_BYTES_LIMIT = "system.filesystem.bytes.limit";

    public static final String  METRIC_SYSTEM_FILESYSTEM_BYTES_USAGE = "system.filesystem.bytes.usage";

    public static final String  METRIC_SYSTEM_IO_BYTES_WRITE = "system.io.bytes.write";

    public static final String  METRIC_SYSTEM_IO_BYTES_READ = "system.io.bytes.read";

    public static final String  METRIC_SYSTEM_NETWORK_BYTES_READ = "system.network.bytes.read";

    public static final String  METRIC_SYSTEM_NETWORK_BYTES_WRITE = "system.network.bytes.write";

    /**
     * Timing measures for processing, waiting and the CPU time spent on I/O and network reads and
     * writes.
     */
    public static final String METRIC_PROCESS_TIME = "process.time";

    public static final String METRIC_PROCESS_WAIT_TIME = "process.wait.time";

    public static final String METRIC_SYSTEM_IO_READ_TIME = "system.io.read.cpu.time";

    public static final String METRIC_SYSTEM_IO_WRITE_TIME = "system.io.write.cpu.time";

    public static final String METRIC_SYSTEM_NETWORK_READ_TIME = "system.network.read.cpu.time";

    public static final String METRIC_SYSTEM_NETWORK_WRITE_TIME = "system.network.write.cpu.time";

    public static final String METRIC_QUEUE_WAIT_TIME = "queue.wait.time";

    /**
     * A unit label for byte-valued metrics rather than a metric name.
     */
    public static final String UNIT_BYTES = "bytes";

    /**
     * Event names for the start and end of a run and for a per-file state change, the last pairing
     * with the file state attribute below.
     */
    public static final String EVENT_DATA_SYNC_START = "event.data-sync.start";

    public static final String EVENT_DATA_SYNC_END = "event.data-sync.end";

    public static final String EVENT_DATA_SYNC_FILE_STATE = "event.data-sync.file";

    public static final String DATA_SYNC_ADMIN_SPAN = "span.data-sync-admin";

    /**
     * Audit names for changes and deletions, separate from the event names above.
     */
    public static final String AUDIT_DATA_SYNC_CHANGE = "audit.data-sync.change";

    public static final String AUDIT_DATA_SYNC_DELETE = "audit.data-sync.delete";

    /**
     * The key under which the scope name is stored.
     */
    public static final String ATTR_SCOPE = "scope";

    /**
     * Source and destination node keys. SyncLogsMetric fills the source pair from the request or
     * leaves it empty.
     */
    public static final String ATTR_NAME_SOURCE_NODE_ID = "nodes.source.id";

    public static final String ATTR_NAME_SOURCE_NODE_NAME = "nodes.source.name";

    public static final String ATTR_NAME_DESTINATION_NODE_ID = "nodes.destination.id";

    public static final String ATTR_NAME_DESTINATION_NODE_NAME = "nodes.destination.name";

    public static final String ATTR_NAME_NODE_ID = "node.id";

    public static final String ATTR_NAME_NODE_NAME = "node.name";

    public static final String ATTR_NAME_FILE_STORE = "file_store";

    public static final String ATTR_PROFILE = "profile";

    /**
     * Job keys. SyncLogsMetric sets the job id to the task id, runner key and current time, and
     * the job name to the task name plus the runner key.
     */
    public static final String ATTR_NAME_JOB_ID = "job.id";

    public static final String ATTR_NAME_JOB_NAME = "job.name";

    public static final String ATTR_NAME_JOB_TYPE = "job.type";

    public static final String ATTR_NAME_DATA_SYNC_ID = "data-sync.id";

    public static final String ATTR_NAME_DATA_SYNC_NAME = "data-sync.name";

    public static final String ATTR_NAME_TASK_ID = "task.id";

    public static final String ATTR_NAME_TASK_NAME = "task.name";

    public static final String ATTR_NAME_EXECUTION_TYPE = "execution.type";

    public static final String ATTR_NAME_TASK_ERROR = "error";

    public static final String ATTR_NAME_TASK_ERROR_DESC = "error-description";

    public static final String ATTR_NAME_APP_TAGS = "appTags";

    public static final String ATTR_NAME_ROLE = "role";
    /**
     * Plain words without the dotted form of the keys, so they read as values for the role
     * attribute rather than keys.
     */
    public static final String ATTR_NAME_ROLE_SOURCE = "source";
    public static final String ATTR_NAME_ROLE_DESTINATION = "destination";
    /**
     * Per-file keys. SyncLogsMetric writes the file length and start position as decimal strings,
     * and the state as the text names from its type mapping.
     */
    public static final String ATTR_NAME_FILE_LENGTH = "file_length";
    public static final String ATTR_NAME_START_POS = "start_pos";
    public static final String ATTR_NAME_READ_POS = "read_pos";
    public static final String ATTR_NAME_DIRECTORY = "directory";
    public static final String ATTR_NAME_FILENAME = "filename";
    /**
     * Carries the run summary serialised to JSON, or an empty string when no summary exists.
     */
    public static final String ATTR_SUMMARY = "summary";
    public static final String ATTR_NAME_USERNAME = "username";
    public static final String ATTR_PROCESS_THREAD = "process.thread";
    public static final String ATTR_MESSAGE_SESSION_ID = "message.session.id";
    public static final String ATTR_DATA_SYNC_FILE_STATE = "data-sync.file.state";
    public static final String ATTR_PROCESS_SUMMARY = "process.summary";

    /**
     * Marked deprecated, so any code that still uses these two constants gets a compiler warning.
     */
    @Deprecated
    public static final String ATTR_CURRENT_NODE = "localhost";

    @Deprecated
    public static final String dummyProfile = "dummy-profile";
}
