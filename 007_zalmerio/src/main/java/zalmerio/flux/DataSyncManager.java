/*
 * Stores data sync jobs as one JSON file per job id under ROOT_PATH, and merges sync policies from
 * a system file and an optional user file. getInstance lazily builds one instance, whose init
 * creates the directory, optionally sets up OpenTelemetry gauges and a status job, then schedules
 * each stored job that has a non-empty cron. listAll, save, get and delete all synchronize on one
 * lock, so file access through this instance does not interleave. save and delete also emit a span
 * event and an audit record, and getFilepath keeps every job id inside the root directory.
 */
package zalmerio.flux;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.telemetry.OpenTelemetryProvider;
import zalmerio.eye.telemetry.TelemetryUtils;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.SchedulerHelper;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.DataSyncPolicy;
import zalmerio.flux.model.SourceDirectory;
import zalmerio.flux.model.SyncAccount;
import zalmerio.flux.scheduler.DataSyncStatusJob;
import zalmerio.flux.telemetry.FluxAddressBookValidator;

/**
 * Manages the stored data sync jobs and their policies
 *
 */
@Log4j
public class DataSyncManager {

    // used for synchronization
    private final Object lock = new Object[]{};
    public static final String DATA_SYNC_PATH = "conf/flux/data-sync/";
    /**
     * Ends with a separator, so getFilepath can append "<id>.json" directly to get a file inside
     * this directory.
     */
    public static final String ROOT_PATH = Configuration.ZALMERIO_ROOT_PATH + DATA_SYNC_PATH;

    /**
     * Policies from this file are overridden, id by id, by those in the user file in
     * getDataSyncPolicies.
     */
    public static final String DATA_SYNC_SYSTEM_POLICIES_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/flux/resources/system/policies.json";
    public static final String DATA_SYNC_USER_POLICIES_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/flux/resources/user/policies.json";

    /**
     * volatile is what makes the double-checked locking in getInstance sound: other threads cannot
     * see a reference to a partly constructed manager.
     */
    private static volatile DataSyncManager instance = null;


    /**
     * Singleton implementation with thread safety
     * @return the shared instance
     */
    public static DataSyncManager getInstance() {

        // The unsynchronized check keeps later calls lock-free once the instance exists.
        if (instance == null) { // first check
            synchronized (DataSyncManager.class) {
                // Checked again under the class lock because another thread may have finished
                // construction while this one waited.
                if (instance == null) {
                    try {
                        // If the constructor throws, instance stays null, so a later call tries
                        // the whole init again.
                        instance = new DataSyncManager();

                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return instance;
    }

    private DataSyncManager() {
        // Construction does all the setup work, so any failure here surfaces through getInstance
        // as a RuntimeException.
        init();
    }

    /**
     * Creates the storage directory, sets up telemetry and schedules the stored jobs
     */
    protected void init() {
        File rootPath = new File(ROOT_PATH);
        // listAll depends on this directory existing, because a missing directory makes listFiles
        // return null.
        if (!rootPath.exists()) {
            if (!rootPath.mkdirs()) {
                String message = String.format("Could not mkdir %s (data sync storage directory)", ROOT_PATH);
                log.error(message);
                throw new RuntimeException(message);
            }
        }

        //init telemetry
        Optional<String> listenerUrl = TelemetryUtils.getTelemetryListenerUrl();
        // Telemetry setup runs only when a listener URL is configured.
        listenerUrl.ifPresent(value -> {
            try {
                TelemetryUtils.initTelemetry(value);
                // The property defaults to true, so gauges and the status job are set up unless it
                // is explicitly disabled.
                if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("datasync.metrics.init.enabled",true)){
                    collectTelemetry();
                    scheduleDataSyncStatusJob();
                }
            } catch (MalformedURLException | ParseException e) {
                // A bad listener URL or status cron aborts construction of the manager rather than
                // being logged.
                throw new RuntimeException(e);
            }
        });

        List<DataSync> dataSyncs = this.listAll();
        // Load job schedules.
        for (DataSync dataSync : dataSyncs) {
            // Jobs without a cron are stored but never scheduled here; a cron that fails to parse
            // is logged and skipped so the remaining jobs still get scheduled.
            if (StringUtil.isNotEmpty(dataSync.getCron())) {
                try {
                    SchedulerHelper.schedule(dataSync.getId(), dataSync.getCron());
                } catch (ParseException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        AddressBook.getInstance().registerValidator(new FluxAddressBookValidator());

    }

    /**
     * The gauges are only declared here; their values are computed fresh from disk each time the
     * batch callback runs on a metrics collection.
     */
    private void collectTelemetry() {
        if (!TelemetryUtils.isTelemetryEnabled()){
            return;
        }
        Meter meter = OpenTelemetryProvider.instance().getMeter("xplg.flux.data-sync");
        ObservableLongMeasurement configuredJobs = meter.gaugeBuilder("system.jobs.configured.count")
                .ofLongs()
                .setDescription("number of data sync jobs configured in the system, as reported by the center node")
                .buildObserver();
        ObservableLongMeasurement sourceNodes = meter.gaugeBuilder("system.nodes.source.count")
                .ofLongs()
                .setDescription("number of source nodes configured in all of the configured jobs")
                .buildObserver();
        ObservableLongMeasurement destinationNodes = meter.gaugeBuilder("system.nodes.destination.count")
                .ofLongs()
                .setDescription("number of destination nodes configured in all of the configured jobs")
                .buildObserver();
        ObservableLongMeasurement sourceDirectories = meter.gaugeBuilder("system.directories.source.count")
                .ofLongs()
                .setDescription("number of source directories configured in all of the configured jobs")
                .buildObserver();
        ObservableLongMeasurement bytesLimit = meter.gaugeBuilder("system.filesystem.bytes.limit")
                .ofLongs()
                .setDescription("number of total bytes in the filesystem")
                .buildObserver();
        ObservableLongMeasurement bytesUsage = meter.gaugeBuilder("system.filesystem.bytes.usage")
                .ofLongs()
                .setDescription("number of usable bytes in the filesystem")
                .buildObserver();

        OpenTelemetryProvider.instance().batchCallback("xplg.flux.data-sync", () -> {
            // The callback reaches the manager through getInstance rather than capturing this.
            DataSyncManager dataSyncManager = DataSyncManager.getInstance();
            List<DataSync> dataSyncs = dataSyncManager.listAll();

            configuredJobs.record(dataSyncs.size(), Attributes.of(
                    AttributeKey.stringKey("node.id"), "localhost"
            ));

            String accountId = "localhost"; //TODO: replace with center/master account id
            String accountName = "localhost"; //TODO: replace with center/master account name

            // Account ids go into sets, so an enabled account used by two jobs counts once;
            // directory roots go into a list, so two jobs sharing root /data count as 2.
            Set<String> sourceAccounts = new HashSet<>();
            Set<String> destinationAccounts = new HashSet<>();
            List<String> sourceDirectoryRoots = new ArrayList<>();
            Set<FileStore> fileStores = new HashSet<>();
            // Disabled accounts are filtered out of the node counts, but every source directory is
            // counted whatever the account state.
            for (DataSync dataSync: dataSyncs){
                dataSync.getSourceAccounts().stream()
                        .filter(SyncAccount::isEnabled)
                        .map(SyncAccount::getAccountId)
                        .forEach(sourceAccounts::add);
                dataSync.getDestinationAccounts().stream()
                        .filter(SyncAccount::isEnabled)
                        .map(SyncAccount::getAccountId)
                        .forEach(destinationAccounts::add);
                dataSync.getSourceDirectories().stream()
                        .map(SourceDirectory::getRootDirectory)
                        .forEach(sourceDirectoryRoots::add);
                // A destination file store is measured only for jobs with at least one enabled
                // source and one enabled destination account.
                if (dataSync.getSourceAccounts().stream().anyMatch(SyncAccount::isEnabled)
                        && dataSync.getDestinationAccounts().stream().anyMatch(SyncAccount::isEnabled))
                {
                    File destinationDirectory = new File(dataSync.getDestinationDirectory());
                    try {
                        // A destination that cannot be resolved is logged and skipped so the other
                        // jobs are still measured.
                        FileStore fileStore = Files.getFileStore(destinationDirectory.toPath());
                        fileStores.add(fileStore);
                    } catch (IOException e) {
                            log.error(e.getMessage(), e);
                    }
                }
            }

            // File stores that compare equal in the set are reported once, tagged with their store
            // name.
            for (FileStore fileStore: fileStores){
                try {
                    Attributes attributes = Attributes.of(
                            AttributeKey.stringKey("node.id"), accountId,
                            AttributeKey.stringKey("node.name"), accountName,
                            AttributeKey.stringKey("file_store"), fileStore.name()
                    );
                    bytesLimit.record(fileStore.getTotalSpace(), attributes);
                    // Usage is total minus usable space: a 100 GB store with 30 GB usable records
                    // 70 GB.
                    bytesUsage.record(fileStore.getTotalSpace() - fileStore.getUsableSpace(), attributes);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // These three gauges are recorded without attributes, unlike the job count and the
            // file store gauges.
            sourceNodes.record(sourceAccounts.size());
            destinationNodes.record(destinationAccounts.size());
            sourceDirectories.record(sourceDirectoryRoots.size());

        }, configuredJobs, sourceNodes, destinationNodes, sourceDirectories, bytesLimit, bytesUsage);

    }

    /**
     * Registers DataSyncStatusJob with the Quartz-backed scheduler under one fixed id, which
     * requires the factory to return an XpoQuartzSchedMgr for the cast to succeed.
     */
    private void scheduleDataSyncStatusJob() throws ParseException {
        XpoQuartzSchedMgr scheduleMgr = (XpoQuartzSchedMgr) ZalmeRioScheduleFactory.getSchdulingManager();

        //TODO: create a more meaningful id
        String scheduleId = "data-sync-schedule-id";
        XpoCronTrigger cron = new XpoCronTrigger();
        cron.setName("Cron-Trigger-" + scheduleId);
        // Quartz seconds field 0/10 fires at seconds 0, 10, 20 and so on, so the job runs every
        // ten seconds.
        cron.setCronExpression("0/10 * * * * ? *");

        XpoJobDetails jobDetails = new XpoJobDetails();
        jobDetails.setXpoJob(new DataSyncStatusJob());
        jobDetails.setId(scheduleId);

        XpoScheduledOperation scheduledOperation = new XpoScheduledOperation();
        scheduledOperation.getTriggers().add(cron);
        scheduledOperation.setDetails(jobDetails);
        scheduledOperation.setExternal(true);
        scheduleMgr.scheduleXpoOp(scheduledOperation);
    }

    /**
     * List all {@link DataSync}
     *
     * @return the stored jobs that could be parsed
     */
    public List<DataSync> listAll() {
        synchronized (lock) {
            // Every regular file in the directory is parsed whatever its extension, subdirectories
            // are skipped, and files that parse to null are dropped.
            return Stream.of(Objects.requireNonNull(new File(ROOT_PATH).listFiles()))
                    .filter(file -> !file.isDirectory())
                    .map(file -> (DataSync) JSONUtil.parseJSON(DataSync.class, file.getPath()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Save {@link DataSync}
     *
     * @param dataSync the job to store
     * @param userContext the user making the change
     */
    public void save(@NonNull DataSync dataSync, @NonNull UserContext userContext) {
        // The file name comes from the id, so saving a job with an existing id overwrites that
        // file.
        synchronized (lock) {
            // An id that resolves outside the root throws IllegalArgumentException here, before
            // anything is written.
            String filepath = getFilepath(dataSync.getId());
            JSONUtil.writeObjectToJsonFile(dataSync, filepath);

            // The span event and audit entry are written only after the file write returns.
            Attributes attributes = Attributes.builder().put(AttributeKey.stringKey("data-sync.id"), dataSync.getId())
                    .put(AttributeKey.stringKey("data-sync.name"), dataSync.getName())
                    .put(AttributeKey.stringKey("username"), String.valueOf(userContext.getUserName()))
                    .put(AttributeKey.stringKey("profile"), "dummy-profile").build();
            OpenTelemetryProvider.instance().createSpan("xplg.flux.data-sync.admin", "span.data-sync-admin")
                    .addEvent("audit.data-sync.change", attributes).end();
            AuditManager.getInstance().write(10, userContext, "CHANGE", "save data sync task",
                    "FLUX", "save data sync task " + dataSync.getName() + ": " + dataSync);
        }
    }

    /**
     * Get {@link DataSync} job
     *
     * @param jobId the job id
     * @return the job, or null if it is not stored
     */
    public DataSync get(@NonNull String jobId) {
        synchronized (lock) {
            String filepath = getFilepath(jobId);

            File file = new File(filepath);
            // Returns null for an unknown id; because listAll shows parseJSON can yield null, an
            // unreadable file also comes back as null.
            if (!file.exists()) {
                return null;
            }

            return (DataSync) JSONUtil.parseJSON(DataSync.class, file.getPath());
        }
    }

    /**
     * Delete {@link DataSync} job
     *
     * @param jobId the job id
     * @param userContext the user making the change
     */
    public void delete(@NonNull String jobId, @NonNull UserContext userContext) {
        synchronized (lock) {
            String filepath = getFilepath(jobId);

            File file = new File(filepath);
            // Deleting an unknown id is a silent no-op with no span event or audit entry.
            if (!file.exists()) {
                return;
            }
            // The job is read before the file is removed so its id and name are still available
            // for the span event and audit message.
            DataSync dataSync = (DataSync) JSONUtil.parseJSON(DataSync.class, file.getPath());
            // The event and audit entry are produced only if the file was actually removed.
            if (file.delete()) {
                Attributes attributes = Attributes.builder().put(AttributeKey.stringKey("data-sync.id"), dataSync.getId())
                        .put(AttributeKey.stringKey("data-sync.name"), dataSync.getName())
                        .put(AttributeKey.stringKey("username"), String.valueOf(userContext.getUserName()))
                        .put(AttributeKey.stringKey("profile"), "dummy-profile").build();
                OpenTelemetryProvider.instance().createSpan("xplg.flux.data-sync.admin", "span.data-sync-admin")
                        .addEvent("audit.data-sync.delete", attributes).end();
                AuditManager.getInstance().write(10, userContext, "CHANGE", "remove data sync task",
                        "FLUX", "remove data sync task " + dataSync.getName() + ": " + dataSync);
            }
        }
    }

    /**
     * Because getDataSyncPolicies keys policies by id, at most one can match; an unknown id gives
     * null.
     */
    public DataSyncPolicy getDataSyncPolicy(String syncPolicyId) {
        return getDataSyncPolicies().stream()
                .filter(policy -> policy.id().equals(syncPolicyId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Both files are reread on every call, so edits to them take effect without a restart.
     */
    public Collection<DataSyncPolicy> getDataSyncPolicies() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            DataSyncPolicy[] system = mapper.readValue(new File(DATA_SYNC_SYSTEM_POLICIES_PATH), DataSyncPolicy[].class);
            // Collectors.toMap throws IllegalStateException if one file lists the same id twice.
            Map<String, DataSyncPolicy> systemPolicies = Arrays.stream(system).collect(Collectors.toMap(DataSyncPolicy::id, Function.identity()));
            try {
                DataSyncPolicy[] user = mapper.readValue(new File(DATA_SYNC_USER_POLICIES_PATH), DataSyncPolicy[].class);
                Map<String, DataSyncPolicy> userPolicies = Arrays.stream(user).collect(Collectors.toMap(DataSyncPolicy::id, Function.identity()));
                // User policies replace system ones with the same id: system {a, b} plus user {b,
                // c} yields a from system, b from user, and c.
                systemPolicies.putAll(userPolicies);
            } catch (IOException e) {
                // user policies are optional; if they cannot be read only the system policies are used
            }

            return systemPolicies.values();

        } catch (IOException e) {
            // The system policy file is required; failing to read it throws, while a missing user
            // file leaves only the system policies.
            throw new RuntimeException(e);
        }
    }

    private String getFilepath(String jobId) {
        // The id is used as given, so it can contain separators or ".." and must be checked before
        // use.
        String filepath = ROOT_PATH + String.format("%s.json", jobId);
        try {
            // Appending the separator keeps a sibling directory such as data-sync-other from
            // passing the prefix test.
            String rootPath = new File(ROOT_PATH).getCanonicalPath() + File.separator;
            // Canonicalizing resolves "..": an id of "../x" resolves outside the root and is
            // rejected.
            if (!new File(filepath).getCanonicalPath().startsWith(rootPath)) {
                throw new IllegalArgumentException("Invalid data sync id: " + jobId);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The checked path is returned in its non-canonical form, still built from ROOT_PATH.
        return filepath;
    }
}
