/*
 * Runs one node of a log synchronization job and keeps its state between runs. execute() first
 * stops a second run of the same job and node, using a map shared by the whole process and, in
 * cluster mode, a lock file in the node cache directory. execute0() then builds one directory
 * runner per configured sync directory and runs them in turn. runSyncLogsDirectory() takes each
 * runner's results and writes them into a local repository, updating file metadata, checksum error
 * counts, notifications and telemetry. scanRepository() can then scan the written logs. It stores
 * its scan state as a gzip-compressed serialized file that is loaded and saved on each scan.
 * init() must set the key before any of this runs: execute() calls it when the key is null, and
 * readObject() calls it after deserialization.
 */
package zalmerio.eye.automation.tasks.logssync;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanDirectory;
import zalmerio.eye.automation.tasks.scan.ScanDirectoryRunner;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.telemetry.OpenTelemetryProvider;
import zalmerio.eye.telemetry.TelemetryUtils;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.MetricRecorder;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.flux.tasks.notification.SyncLogsFileNotification;
import zalmerio.flux.tasks.notification.SyncLogsNotificationTaskInfo;
import zalmerio.flux.tasks.notification.SyncLogsNotificationType;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsService;
import zalmerio.flux.tasks.notification.SyncLogsTaskNotification;

/**
 * Non-transient fields are written with default Java serialization. Transient runtime objects such
 * as runners, the repository and the notification service are rebuilt by init() or execute0().
 */
@Log4j
public class SyncLogsNodeRunner implements ZalmeRioSystemProcess, ResourceConsumer, Serializable {

	private static final long serialVersionUID = 6935332849824585867L;
	/**
	 * Holds the unique key of every run in progress in this JVM, mapped to itself. Access is
	 * guarded by synchronizing on the map. Being static, it blocks runs of the same job and node
	 * across separate runner instances.
	 */
	protected static final HashMap<Object, Object> locksNodes = new HashMap<>();

	/**
	 * Template id for the alert raised when a LimitExceededException reaches the catch block in
	 * execute0().
	 */
	static final String LOGS_SYNC_META_COUNT_LIMIT_EXCEEDED_SYSTEM_ALERT_TEMPLATE_ID = "LogsSyncMetaCountLimitExceeded_Template";

	/**
	 * scanRepository() compares scanDefaultType against FULL_SCAN_TYPE and PARTIAL_SCAN_TYPE only.
	 * Any other value, including the default -1, leaves the choice to recorded timestamps and
	 * changed directories.
	 */
	public static final int FULL_SCAN_TYPE = 0;
	public static final int PARTIAL_SCAN_TYPE = 1;
	public static final int QUICK_SCAN_TYPE = 2;

	@Getter
	@Setter
	protected SyncLogsNodeConfiguration config = null;

	/**
	 * Rebuilt by each execute0() call, one entry per configured sync directory. Each entry shares
	 * its index with directoryRunnersMeta.
	 */
	protected transient SyncLogsDirectoryRunner[] directoryRunners = null;
	/**
	 * Root metadata object handed to the request of the runner at the same index. This is the same
	 * object that runSyncLogsDirectory() later updates.
	 */
	protected SyncLogsRootDiretoryMeta[] directoryRunnersMeta = null;

	/**
	 * The runner whose results are being consumed. stop() reads it to cancel the active transfer,
	 * and getFilePath() reads its request to build source paths.
	 */
	protected transient SyncLogsDirectoryRunner currentRunner = null;

	@Getter
	@Setter
	protected SyncLogsRepositoryConfiguration repositoryConfig = null;

	protected transient SyncLogsRepository repository = null;
	/**
	 * Paths whose repository write threw an exception. Later results for these paths are skipped
	 * before any handling. The set is not transient, so it is carried through serialization.
	 */
	protected HashSet<String> failedLogs = new HashSet<>();

	/**
	 * Node runner key set by init(). A null value is what makes execute() call init().
	 */
	protected String key = null;

	@Getter
	@Setter
	protected String jobId = null;

	@Getter
	@Setter
	protected String jobName = null;

	@Getter
	@Setter
	protected File cacheDirectory = null;

	/**
	 * Set by addProcessInfo() during execute0() and removed in that method's finally block.
	 */
	protected transient ZalmeRioSystemProcessInfo processInfo = null;

	@Getter
	@Setter
	protected JobStatus status = new JobStatus();

	/**
	 * Extra per-file debug logging runs only when this flag and log.isDebugEnabled() are both
	 * true.
	 */
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", false);

	@Getter
	@Setter
	protected int readDataThroughput = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.readDataThroughput", 10*1024*1024);

	@Getter
	@Setter
	protected int metaBlockSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.metaBlockSize", 250);

	/**
	 * Limits how many checksum errors go into the HTML alert body. The plain-text log part of the
	 * alert still lists every error.
	 */
	protected int checksumAlertMaxErrors = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.checksumAlertMaxErrors", 100);

	@Getter
	@Setter
	protected int scanDefaultType = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.scanDefaultType", -1);

	@Getter
	@Setter
	protected boolean recreateData = false;

	@Getter
	@Setter
	protected ArrayList<String> checksumErrors = null;

	@Getter
	@Setter
	protected String host = null;

	@Getter
	@Setter
	protected boolean cancel = false;

	@Getter
	@Setter
	protected boolean disableScanRepositoryLogs = false;

	@Getter
	@Setter
	protected transient RemoteXplgAccount[] remoteAccounts = null;

	@Getter
	@Setter
	protected boolean checksumUpdate = false;

	/**
	 * Created only when the config has a notifications service configuration. While it is null,
	 * fileNotification() returns at once and error notifications are refused.
	 */
	protected transient SyncLogsNotificationsService notificationsService = null;

	/**
	 * Describes the job, host, key and repository path, and is attached to every file and task
	 * notification.
	 */
	protected SyncLogsNotificationTaskInfo taskInfo = null;

	/**
	 * Comma-joined names of the metadata tags linked to the data sync id. It stays empty unless
	 * telemetry is on and metrics info is configured.
	 */
	private String appTagsString = "";
	private transient Attributes spanAttributes;

	/**
	 * Rebuilt for each directory in runSyncLogsDirectory(). fileNotification() and
	 * metricEventFileResult() use it, so they depend on that method having run first.
	 */
	protected transient SyncLogsMetric metrics;


	@Override
	public void stop() {
		// The flag is set before the runner is stopped, so the loops that check isCancel() exit
		// even if the runner stops part-way. Copying the field to a local keeps the null check and
		// the call on the same object.
		setCancel(true);
		SyncLogsDirectoryRunner runner = currentRunner;
		if (runner != null)
			runner.stop();
	}

	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		execute();
	}

	/**
	 * Works out the node key, throughput, resolved remote accounts, host, notification task info
	 * and notification service from config. It returns without doing anything when either
	 * configuration is missing, which leaves key null. Calling it again recomputes everything from
	 * config, which readObject() relies on.
	 */
	public void init() {
		if (config == null)
			return;

		if (repositoryConfig == null)
			return;

		// Span attributes are built only when telemetry is enabled and metrics info exists.
		// Otherwise spanAttributes stays null and sendTelemetryEvent() uses empty base attributes.
		if (TelemetryUtils.isTelemetryEnabled() && config.getMetricsInfo() != null) {

			// some context attributes prefetch
			String dataSyncId = config.getMetricsInfo().getContextAttributes().get("data-sync.id");
			String dataSyncName = config.getMetricsInfo().getContextAttributes().get("data-sync.name");
			String taskId = config.getMetricsInfo().getContextAttributes().get("task.id");
			String taskName = config.getMetricsInfo().getContextAttributes().get("task.name");

			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			// A null tag set gives an empty appTags string rather than a failure.
			HashSet<MetaData> appTags = metaDataMgr.getMetaDatasByXplgObject("DataSync", dataSyncId);
			appTagsString = appTags == null ? "" : appTags.stream().map(MetaData::getName).collect(Collectors.joining(","));

			// These attributes are the base of every span event this runner sends. The profile
			// value is a fixed string, and the source id and name are null when no remote account
			// is set.
			spanAttributes = Attributes.builder()
					.put(AttributeKey.stringKey("data-sync.id"), dataSyncId)
					.put(AttributeKey.stringKey("data-sync.name"), dataSyncName)
					.put(AttributeKey.stringKey("task.id"), taskId)
					.put(AttributeKey.stringKey("task.name"), taskName)
					.put(AttributeKey.stringKey("profile"), "dummy-profile")
					.put(AttributeKey.stringKey("job.id"), getJobId())
					.put(AttributeKey.stringKey("job.name"), getJobName())
					.put(AttributeKey.stringKey("execution.type"), String.valueOf(config.getExecutionType()))
					.put(AttributeKey.stringKey("nodes.source.id"), config.getRemoteAccount() == null ? null : config.getRemoteAccount().getId())
					.put(AttributeKey.stringKey("nodes.source.name"), config.getRemoteAccount() == null ? null : config.getRemoteAccount().getAccountName())
					.put(AttributeKey.stringKey("nodes.destination.id"), "zalmerio-localhost")
					.put(AttributeKey.stringKey("nodes.destination.name"), "localhost")
					.put(AttributeKey.stringKey("appTags"), appTagsString)
					.build();
		}

		// Key order is the explicit key, then the repository directory, then "noderunner". In the
		// directory case, slashes, backslashes, whitespace and colons each become an underscore,
		// so "C:\logs\node a" turns into "C__logs_node_a". The key names the node cache subfolder
		// and is part of the unique lock key.
		if (config.getKey() != null && !config.getKey().isEmpty()) {
			key = config.getKey();
		} else if (config.getRepositoryDirectory() != null && !config.getRepositoryDirectory().isEmpty()) {
			key = config.getRepositoryDirectory();
			key = key.replaceAll("[/\\\\\\s:]", "_");
		} else {
			key = "noderunner";
		}

		if (config.getReadDataThroughput() > 0)
			readDataThroughput = config.getReadDataThroughput();


		// Remote setup runs when either a direct remote account or proxy accounts are configured.
		// Without proxies, the list is just the single remote account.
		if (config.getRemoteAccount() != null || config.getProxyRemoteAccounts() != null) {
			AddressBook addressBook = AddressBook.getInstance();

			ArrayList<RemoteXplgAccount> remoteAccounts = new ArrayList<>();
			RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();

			if (accounts == null)
				accounts = new RemoteXplgAccount[]{config.getRemoteAccount()};

			RemoteXplgAccount remoteAccount = null;
			// Each account is looked up in the address book by id, then by name, and the
			// configured copy is used only if both lookups fail. When found, the address book
			// entry replaces the copy in the config.
			for (RemoteXplgAccount remoteXplgAccount : accounts) {
				String accountId = remoteXplgAccount.getId();
				String accountName = remoteXplgAccount.getAccountName();

				remoteAccount = (RemoteXplgAccount) addressBook.getAccountById(accountId);
				if (remoteAccount == null)
					remoteAccount = (RemoteXplgAccount) addressBook.getAccountByName(accountName);

				if (remoteAccount == null)
					remoteAccount = remoteXplgAccount;

				remoteAccounts.add(remoteAccount);
			}

			// With proxies, the host comes first from the configured remote account's host name or
			// account name. After that it falls back to the last proxy account resolved in the
			// loop, then to "localhost". Without proxies, the loop resolved exactly one account,
			// and its host name or account name is used.
			if (config.getProxyRemoteAccounts() != null) {
				host = config.getRemoteAccount().getHostName();
				if (host == null || host.isEmpty())
					host = config.getRemoteAccount().getAccountName();
				if (host == null || host.isEmpty()) {
					host = remoteAccount.getHostName();
					if (host == null || host.isEmpty())
						host = remoteAccount.getAccountName();
				}
				if (host == null || host.isEmpty())
					host = "localhost";
			} else {
				host = remoteAccount.getHostName();
				if (host == null || host.isEmpty())
					host = remoteAccount.getAccountName();
				if (host == null || host.isEmpty())
					host = "localhost";
			}

			// Storing the resolved accounts makes execute0() build proxy runners for every
			// directory.
			setRemoteAccounts(remoteAccounts.toArray(new RemoteXplgAccount[0]));
		}

		// Task info is built after the key and host are known, because it records both along with
		// the node cache path.
		taskInfo = new SyncLogsNotificationTaskInfo(getJobName());
		taskInfo.setHostName(getHost());
		taskInfo.setTargetKey(getNodeRunnerKey());
		if (getNodeCacheDirectory() != null)
			taskInfo.setTargetRepositoryPath(getNodeCacheDirectory().getAbsolutePath());

		if (config.getNotificationsServiceConfiguration() != null) {
			notificationsService = new SyncLogsNotificationsService(config.getNotificationsServiceConfiguration());
			notificationsService.init();
		}
	}

	public void execute() {
		if (config == null)
			return;

		if (repositoryConfig == null)
			return;

		// init() runs here only for a runner that was never initialised. A deserialized runner has
		// already run init() in readObject().
		if (key == null)
			init();

		// The start event is sent before the lock check, so a run that returns because the node is
		// busy still reports a start.
		if (TelemetryUtils.isTelemetryEnabled()) {
			Attributes attributes = Attributes.of(
					AttributeKey.stringKey("error"), "",
					AttributeKey.stringKey("error-description"), ""
			);
			sendTelemetryEvent("event.data-sync.start", attributes);
		}

		// This local key is the job-qualified unique key, not the node key field. For example,
		// jobId "42" with node key "node1" gives "42_node1".
		String key = getUniqueKey();

		// If another run in this JVM holds the key, this call returns without changing status.
		// Returning before the try keeps the finally block from removing the other run's entry.
		synchronized (locksNodes) {
			Object lock = locksNodes.get(key);
			if (lock != null)
				return;

			lock = key;
			locksNodes.put(lock, lock);
		}

		ZalmerioFileLock zalmerioFileLock = null;
		File lockFile = null;
		try {

			// In cluster mode, a lock file in the node cache directory keeps out other processes
			// that share that directory. If the directory cannot be created, the run goes ahead
			// without the file lock.
			if (Configuration.getInstance().isCluster() && cacheDirectory != null) {
				try {
					boolean ignoreFileLock = false;
					File dir = getNodeCacheDirectory();
					boolean exists = dir.exists();
					if (!exists) {
						if (!dir.mkdirs()) {
							ignoreFileLock = true;
						}
					}

					if (!ignoreFileLock) {
						lockFile = new File(dir, "syncLogs.lck");
						zalmerioFileLock = new ZalmerioFileLock(lockFile.getAbsolutePath());
						// A failed lock attempt returns quietly. The handle is cleared first so
						// the finally block does not delete a lock file that another holder owns.
						if (!zalmerioFileLock.createFileLock()) {
							zalmerioFileLock.releaseFileLock();
							zalmerioFileLock = null;
							return;
						}
					}
				} catch (Exception e) {
					log.error("Failed to created lock file for node " + getUniqueKey(), e);
					status.setFailed(true);
					status.setCurrentStatus("Lock file creation issues due to perms or conflicts");
					return;
				}
			}

			// actually execute logic here:
			execute0();

		} finally {
			// The in-process key is released first, then the file lock is released and its file
			// deleted. A lock file still left on disk is only logged and shown in the status.
			synchronized (locksNodes) {
				locksNodes.remove(key);
			}
			try {
				if (zalmerioFileLock != null) {
					zalmerioFileLock.releaseFileLock();

					FileUtil.deleteFile(lockFile);
					if (lockFile.exists()) {
						log.error("Failed to delete lock file for sync logs  " + getUniqueKey());
						status.setCurrentStatus("Lock file cleanup failed in finally block");
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			// mark as finished
			status.setFinish(true);
		}
	}


	/**
	 * Creates and initialises the repository, registers a system process, then builds a runner and
	 * request for every configured directory. It runs them in order, sends one checksum alert for
	 * the whole node, and optionally scans the repository. A repository init failure returns
	 * before the process is registered. The finally block unregisters the process and closes the
	 * repository on every later path, including returns for cancel or licence limits.
	 */
	protected void execute0() {
		repository = new SyncLogsRepository();
		repository.setConfig(repositoryConfig);
		if (config.getRepositoryDirectory() != null && !config.getRepositoryDirectory().isEmpty())
			repository.setRelativePath(config.getRepositoryDirectory());

		String globalPath = null;
		try {
			repository.init();
			// globalPath stays null when the repository has no root directory, and that turns off
			// the global scan in scanRepository().
			if (repository.getRootDirectory() != null) {
				globalPath = repository.getRootDirectory().getAbsolutePath();
			}
		} catch (Exception e) {
			String error = "Failed to init repository";
			String errorDescription = "Startup failures due to missing repository folder " + repositoryConfig.getRepositoryDirectory();
			log.error(error, e);
			status.setFailed(true);
			status.setCurrentStatus(errorDescription);

			sendTelemetryEventWithError("event.data-sync.end", error, errorDescription);
			return;
		}

		try {

			if (isCancel())
				return;

			// For example, jobName "Nightly" and key "node1" give the display name "Nightly
			// node1", and a null jobName gives just "node1".
			String name = jobName == null ? getNodeRunnerKey() : jobName + " " + getNodeRunnerKey(); ;
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Execute Sync Logs Task Node " + name + " (" + getJobId() + ")");

			SyncLogsDirectoryConfiguration[] directoriesConfig = config.getSyncDirectoriesConfig();
			if (directoriesConfig != null) {
				directoryRunners = new SyncLogsDirectoryRunner[directoriesConfig.length];
				directoryRunnersMeta = new SyncLogsRootDiretoryMeta[directoryRunners.length];

				RemoteXplgAccount[] remoteAccounts = getRemoteAccounts();
				// The resolved host is kept for the proxy runners, while the host field becomes
				// "localhost" for the rest of the run. The process info registered just above
				// already captured the resolved host, but the checksum alert below reports
				// "localhost".
				String hostName = getHost();
				host = "localhost";
				// Requests carry a remote account id and name only when proxy accounts are
				// configured. Otherwise both stay null.
				String requestRemoteAccountId = null;
				String requestRemoteAccountName = null;

				for (int i = 0; i < directoriesConfig.length; i++) {
					SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration = directoriesConfig[i];

					if (getRemoteAccounts() != null) {

						// With proxy accounts, the runner is not an agent and the request names
						// the configured remote account. With a direct remote account only, the
						// runner is an agent. An upstream config picks the upstream proxy runner
						// subclass.
						boolean isAgent = true;
						if (config.getProxyRemoteAccounts() != null) {
							isAgent = false;
							requestRemoteAccountId = config.getRemoteAccount().getId();
							requestRemoteAccountName = config.getRemoteAccount().getAccountName();
						}

						ProxySyncLogsDirectoryRunner proxyRunner = config.isUpstream() ? new UpstreamProxySyncLogsDirectoryRunner() : new ProxySyncLogsDirectoryRunner();
						proxyRunner.setRemoteAccounts(remoteAccounts);
						proxyRunner.setAgent(isAgent);
						proxyRunner.setHost(hostName);
						directoryRunners[i] = proxyRunner;
					} else {
						directoryRunners[i] = new SyncLogsDirectoryRunner();
					}

					// Each request gets the directory's own config plus the node-wide transfer
					// settings and a new root metadata object. runSyncLogsDirectory() may later
					// clear the request's checksum configuration.
					SynclogsDiretoryRequest request = new SynclogsDiretoryRequest();
					SyncLogsRootDiretoryMeta rootMeta = new SyncLogsRootDiretoryMeta();
					request.setConfig(syncLogsDirectoryConfiguration);
					request.setRemoteAccountId(requestRemoteAccountId);
					request.setRemoteAccountName(requestRemoteAccountName);
					request.setDataRead(getReadDataThroughput());
					request.setMultiReaders(config.isMultiReaders());
					request.setNumberOfReaders(config.getNumberOfReaders());
					request.setDataBlocksSize(config.getDataBlocksSize());
					request.setMaxQueueSize(config.getMaxQueueSize());
					request.setThroughputTimeCheck(config.getThroughputTimeCheck());
					request.setFullSync(config.isFullSync());
					request.setUpstream(config.isUpstream());
					if (config.getCheckSumConfig() != null)
						request.setChecksumConfig(config.getCheckSumConfig());

					if (getMetaBlockSize() > 0)
						request.setMetaBlockSize(getMetaBlockSize());
					request.setRootMeta(rootMeta);
					directoryRunnersMeta[i] = rootMeta;

					if (getCacheDirectory() != null)
						directoryRunners[i].setCacheDirectory(getNodeCacheDirectory());

					directoryRunners[i].setRequest(request);
				}

				currentRunner = null;
				// Directories run one after another on this thread. A limited licence whose data
				// volume is used up stops the rest of them and also skips the checksum alert and
				// the scan.
				for (int i = 0; i < directoryRunners.length && !isCancel(); i++) {
					if (ZalmerioLicenseManager.getInstance().isLimitedLicense()
							&& SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded())
						return;

					// A runner whose init() returns false is skipped without affecting the
					// remaining directories.
					if (directoryRunners[i].init()) {
						runSyncLogsDirectory(directoryRunners[i]);
					}
				}


				// Checksum errors are reported only when a checksum config exists, local checksums
				// are on, and at least one file reached its retry limit.
				if (config.getCheckSumConfig() != null && config.isLocalCheckSum()
						&& checksumErrors != null && !checksumErrors.isEmpty()) {

					StringBuilder checksumErrorsBuffer = new StringBuilder();
					StringBuilder checksumErrorsLogBuffer = new StringBuilder();

					// The host is HTML-encoded for the alert body but written raw in the log text.
					// The error lines were already HTML-encoded when they were collected.
					checksumErrorsBuffer.append("Host: ").append(WebUtil.doHTMLEncoding(host, true)).append("<br>");
					checksumErrorsLogBuffer.append(host).append("\n");

					for (int i=0; i<checksumErrors.size(); i++) {
						String error = checksumErrors.get(i);
						// Only the first checksumAlertMaxErrors entries go into the HTML body.
						// With a limit of 100 and 150 errors, the body lists 100 entries plus the
						// partial-list note, and the log text lists all 150.
						if (i < checksumAlertMaxErrors)
							checksumErrorsBuffer.append(error).append("<br>");

						checksumErrorsLogBuffer.append(error).append("\n");
					}

					if (checksumErrors.size() > checksumAlertMaxErrors)
						checksumErrorsBuffer.append("<br><br>...Note that the above list is partial. Additional information can be found at ZalmeRio System Alerts log");

					if (!checksumErrorsBuffer.isEmpty()) {
						// The alert key includes the unique job and node key, so shouldSendAlert
						// decides for each node separately.
						String metaKey = "syncLogsChecksum_" + getUniqueKey();

						String templateId = "SyncLogsChecksumErrorsTampleate";
						String policyId = "sync_logs_checksum";
						SystemAlertsManager systemAlertsMgr = SystemAlertsManager.getInstance();
						if (systemAlertsMgr.shouldSendAlert(10, metaKey, policyId)) {
							SystemAlert alert = new SystemAlert(10,
									metaKey, policyId, templateId,
									1, "CONFIGURATION",
									"Failed to validate logs synchronization in task " + getJobName() + " for node "
											+ getNodeRunnerKey() + ":\nErrors:\n" + checksumErrorsLogBuffer);
							HashMap<String, Object> extraData = new HashMap<>();
							extraData.put("TASK_NAME", getJobName());
							// The node name is the config key if set, else the repository
							// directory, else the node runner key, and it is stored with a leading
							// "-".
							String nodeName = config.getKey();
							if (nodeName == null || nodeName.isEmpty()) {
								nodeName = config.getRepositoryDirectory();
								if (nodeName == null || nodeName.isEmpty())
									nodeName = getNodeRunnerKey();
							}
							extraData.put("NODE_NAME", "-" + nodeName);
							extraData.put("HOST_NAME", host);
							extraData.put("CHECKSUM_ERRORS", "XPLG_HTML:" + checksumErrorsBuffer);
							// Mail recipients are added only when the checksum config names them.
							String emails = config.getCheckSumConfig().getMailRecipients();
							if (emails != null && !emails.isEmpty())
								extraData.put("ALERT_EMAIL_ADDRESSES", emails);

							alert.setExtraData(extraData);
							systemAlertsMgr.addAlert(alert);
						}
					}
				}
			}

			// The scan runs after all directories have finished, using the repository root found
			// at init.
			if (!disableScanRepositoryLogs) {
				scanRepository(globalPath);
			}
		} catch (Throwable e) {
			String error = "Failed to execute data sync node runner";
			String errorDescription = "Failed to execute data sync node runner " + repositoryConfig.getRepositoryDirectory();
			log.error(error, e);
			status.setFailed(true);
			status.setCurrentStatus(error + " , cause: " + (e.getMessage() != null ? e.getMessage() : ""));

			// A LimitExceededException also raises a configuration alert carrying the limit and
			// the count. Its status message replaces the generic one, but only when
			// shouldSendAlert allows the alert.
			if (e instanceof LimitExceededException) {
				SystemAlertsManager systemAlertsMgr = SystemAlertsManager.getInstance();
				String metaKey = "logssync";
				if (systemAlertsMgr.shouldSendAlert(5, metaKey, "defaultSystemAlertsPolicy")) {
					LimitExceededException ex = (LimitExceededException) e;

					HashMap<String, Object> extraData = new HashMap<>();
					extraData.put("LIMIT", ex.getLimit());
					extraData.put("COUNT", ex.getValue());

					SystemAlert alert = new SystemAlert(5,
							metaKey, "defaultSystemAlertsPolicy", LOGS_SYNC_META_COUNT_LIMIT_EXCEEDED_SYSTEM_ALERT_TEMPLATE_ID,
							2, "CONFIGURATION", "Too many logs to sync (" + e.getMessage() + "): fix the problem at source, increase 'tasks.logssync.rootDirMetaLimit.heuristic.totalFiles', or provide more memory");

					status.setCurrentStatus("Memory limitation: too many logs files to sync.");

					alert.setExtraData(extraData);

					systemAlertsMgr.addAlert(alert);
				}
			}

			taskNotification(SyncLogsNotificationType.TASK_FAILED, "Failed to execute sync logs with cause: " + e.getMessage());

			sendTelemetryEventWithError("event.data-sync.end", error, errorDescription);

			return;
		} finally {
			removeProcessInfo();
			if (repository != null)
				repository.close();
		}

	}

	/**
	 * Chooses, for each directory runner, whether a scan is needed and whether it is full, partial
	 * or limited to changed folders. It builds directory-level scans from a directory's own scan
	 * list and sends all other cases to one global scan of the repository root. All scans then run
	 * in turn on this thread, the folder timestamps they return are merged into the global scan
	 * meta, and the meta is saved. A "fullscan" marker file in the node cache forces a full global
	 * scan once and is deleted afterwards.
	 */
	protected void scanRepository(String globalPath) {
		try {
			// A configuration problem reported by system health skips the whole scan, and no scan
			// meta is saved.
			ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError();
		} catch (Exception e) {
			log.error("Skip scanning directory due to configuration problem", e);
			return;
		}

		// A null result means no scan meta file, or one that could not be read.
		SyncLogsScanMeta scanMeta = loadMeta();
		File fullScanFile = new File(getNodeCacheDirectory(), "fullscan");
		boolean doFullScan = fullScanFile.exists();

		Map<String, ScanDirectoryRunner> scanDirectoriesRunnersMap = null;
		ArrayList<LogsSyncDirectorySyncInfo> scanDirectoriesInfo = null;

		boolean doGlobalScan = doFullScan;
		boolean globalFullUpdate = false;
		boolean globalPartialUpdate = false;

		HashMap<String, Object> globalChangedDirectories = new HashMap<>();

		// Scan meta is keyed by directory runner key, and the global scan keeps its own entry
		// under the empty key "".
		HashMap<String, SyncLogsDirectoryScanMeta> directoriesMetaMap = scanMeta == null ? new HashMap<>() : scanMeta.getDirectoriesMetaMap();
		if (directoriesMetaMap == null)
			directoriesMetaMap = new HashMap<>();

		SyncLogsDirectoryScanMeta globalScanMeta = (scanMeta == null ? null : scanMeta.getDirectoriesMetaMap().get(""));
		// This loop uses the runners that execute0() built earlier in the same run.
		for (int i = 0; i < directoryRunners.length && !isCancel(); i++) {
			// Filled by runSyncLogsDirectory() with the parent folders of files that were newly
			// started in this run.
			HashMap<String, Object> changedDirectories = directoryRunners[i].getChangedDiretoriesMap();
			SyncLogsDirectoryScanMeta dirScanMeta = scanMeta == null ? null : scanMeta.getDirectoriesMetaMap().get(directoryRunners[i].getDirectoryRunnerKey());
			if (dirScanMeta == null) {
				dirScanMeta = new SyncLogsDirectoryScanMeta();
				directoriesMetaMap.put(directoryRunners[i].getDirectoryRunnerKey(), dirScanMeta);
			}

			long prevSyncChange = dirScanMeta.getLogsSyncChangeTime();
			// A full update is forced by scanDefaultType 0 or by a directory with no recorded
			// change time (zero or less). A partial update is forced by type 1, or happens when
			// the runner's previous created timestamp is newer than the recorded change time and
			// no changed folders were tracked. For example, recorded 1000, previous created 2000
			// and an empty change map give a partial update.
			boolean fullUpdate = (scanDefaultType == FULL_SCAN_TYPE || prevSyncChange <= 0);
			boolean partialUpdate = (scanDefaultType == PARTIAL_SCAN_TYPE ||
										(prevSyncChange < directoryRunners[i].getPreviousCreatedTimestamp() &&
														(changedDirectories == null || changedDirectories.isEmpty())));

			// The new change and sync times are stored after the flags are computed, so the next
			// run compares against this run's values.
			if (directoryRunners[i].getRootMeta() != null) {
				dirScanMeta.setLogsSyncChangeTime(directoryRunners[i].getRootMeta().getFilesCreatedTimestamp());
				dirScanMeta.setLogsSyncTime(directoryRunners[i].getRootMeta().getTimestamp());
			}

			// A directory gets a scan when it needs a full or partial update, or when it has
			// tracked changes and a known repository root.
			if (fullUpdate || partialUpdate ||
					(changedDirectories != null && !changedDirectories.isEmpty() && directoryRunners[i].getRepositoryRootDirectory() != null)
			) {

				if (scanDirectoriesRunnersMap == null) {
					scanDirectoriesRunnersMap = new HashMap<>();
					scanDirectoriesInfo = new ArrayList<>();
				}

				boolean isInner = true;

				// A scan config on the directory makes a directory-level scan. Otherwise the
				// node-level config is used, but only through the global scan, and a directory
				// with neither is skipped after its meta was already updated.
				LogsRepositoryScanConfiguration repositoryScanConfiguration = directoryRunners[i].getRequest().getConfig().getLogsRepositoryScanConfig();
				if (repositoryScanConfiguration == null) {
					repositoryScanConfiguration = config.getLogsRepositoryScanConfig();
					isInner = false;
					if (repositoryScanConfiguration == null)
						continue;
				}

				ScanConfiguration[] scans = isInner ? repositoryScanConfiguration.getScanList() : null;

				// Full and partial updates scan everything, so the changed-folder filter is
				// dropped.
				if (partialUpdate || fullUpdate)
					changedDirectories = null;

				if (scans != null && scans.length > 0) {

					// -1 stops createScanDirectoryRunner() from applying a minimum last-modified
					// filter on folders.
					if (fullUpdate)
						dirScanMeta.setMostUpdateFolderTime(-1);

					for (int j = 0; j < scans.length; j++) {
						ScanConfiguration scanConfiguration = scans[j];

						// Each directory-level scan runs over that directory's repository root
						// under the key runnerKey_j, where j is the scan's index.
						String path = directoryRunners[i].getRepositoryRootDirectory().getAbsolutePath();
						ScanDirectoryRunner runner = createScanDirectoryRunner(repositoryScanConfiguration,
								path, isInner, directoryRunners[i].getDirectoryRunnerKey() + "_" + j, scanConfiguration, dirScanMeta
								, changedDirectories
						);

						if (runner != null && scanDirectoriesInfo != null)
							scanDirectoriesInfo.add(new LogsSyncDirectorySyncInfo(runner, dirScanMeta));
					}
				} else {
					// Without its own scan list, the directory adds its changes and update flags
					// to the global scan. The global meta keeps the smallest most-updated folder
					// time among these directories, so for example a global 5000 and a directory
					// 3000 give 3000.
					doGlobalScan = true;
					if (globalScanMeta == null) {
						globalScanMeta = new SyncLogsDirectoryScanMeta();
						directoriesMetaMap.put("", globalScanMeta);
						if (scanMeta == null)
							scanMeta = new SyncLogsScanMeta();
					}

					if (changedDirectories != null)
						globalChangedDirectories.putAll(changedDirectories);

					if (fullUpdate) {
						globalFullUpdate = fullUpdate;
						globalScanMeta.setMostUpdateFolderTime(-1);
					}
					if (partialUpdate)
						globalPartialUpdate = partialUpdate;

					if (dirScanMeta.getMostUpdateFolderTime() < globalScanMeta.getMostUpdateFolderTime())
						globalScanMeta.setMostUpdateFolderTime(dirScanMeta.getMostUpdateFolderTime());
				}
			}
		}

		// The global scan needs a repository root and a node-level config with scanning turned on.
		// A missing scan list falls back to one default ScanConfiguration.
		if (doGlobalScan && globalPath != null) {
			LogsRepositoryScanConfiguration repositoryScanConfiguration = config.getLogsRepositoryScanConfig();
			if (repositoryScanConfiguration != null && repositoryScanConfiguration.isScanLogs(true)) {
				ScanConfiguration[] scans = repositoryScanConfiguration.getScanList(true);
				if (scans == null)
					scans = new ScanConfiguration[]{new ScanConfiguration()};

				if (scans.length > 0) {
					// Any full or partial update among the merged directories makes the global
					// scan unfiltered, and so does the fullscan marker.
					if (globalPartialUpdate || globalFullUpdate)
						globalChangedDirectories = null;


					for (int j=0; j<scans.length; j++) {
						ScanConfiguration scanConfiguration = scans[j];

						// Empty nodes are removed only on a scan forced by the marker file.
						scanConfiguration.setRemoveEmptyNodes(doFullScan);

						String key = getUniqueKey() + "_" + j;

						HashMap<String, Object> changedDirs = doFullScan ? null :  globalChangedDirectories;
						ScanDirectoryRunner runner = createScanDirectoryRunner(repositoryScanConfiguration,
								globalPath, true, key,
								scanConfiguration, globalScanMeta, changedDirs);

						if (runner != null) {
							if (scanDirectoriesRunnersMap == null) {
								scanDirectoriesRunnersMap = new HashMap<>();
								scanDirectoriesInfo = new ArrayList<>();
							}

							if (scanDirectoriesInfo != null)
								scanDirectoriesInfo.add(new LogsSyncDirectorySyncInfo(runner, globalScanMeta));
						}
					}
				}
			}
		}

		// Scan runners run one at a time, and a failure in one is logged at debug level and
		// skipped. Across runners, the oldest timestamp seen for each folder is kept.
		HashMap<String, Long> updatedFoldersTimestamps = null;
		if (scanDirectoriesInfo != null) {
			for (LogsSyncDirectorySyncInfo scanRunnerInfo : scanDirectoriesInfo) {
				ScanDirectoryRunner scanDirectoryRunner = scanRunnerInfo.runner;
				try {
					scanDirectoryRunner.run(new WizardScannerSorterConsumptionInfo());
					HashMap<String, Long> newFoldersTimestamps = scanDirectoryRunner.getFoldersTimestamps();
					if (newFoldersTimestamps != null) {
						if (updatedFoldersTimestamps == null) {
							updatedFoldersTimestamps = newFoldersTimestamps;
						} else {
							updateFoldersTimestamps(updatedFoldersTimestamps, newFoldersTimestamps, false);
						}
					}
				} catch (Exception e) {
					log.debug(e.getMessage(), e);
				}
			}
		}

		// The merged timestamps update the global meta, keeping the newer value per folder and
		// raising the most-updated folder time to the newest timestamp seen. This happens only
		// when the global meta already has a timestamps map, and per-directory metas are not
		// updated here.
		if (globalScanMeta != null) {
			HashMap<String, Long> foldersTimestamps = globalScanMeta.getFoldersTimestamps();
			if (updatedFoldersTimestamps != null && foldersTimestamps != null) {
				long maxTimestamp = updateFoldersTimestamps(foldersTimestamps, updatedFoldersTimestamps, true);
				if (maxTimestamp > globalScanMeta.getMostUpdateFolderTime())
					globalScanMeta.setMostUpdateFolderTime(maxTimestamp);
			}
		}
		 // The meta is saved even when no scan ran, so the change times recorded above last until
		 // the next run.
		 if (scanMeta == null)
		 		scanMeta = new SyncLogsScanMeta();
		 scanMeta.setDirectoriesMetaMap(directoriesMetaMap);
		 saveScanMeta(scanMeta);

		// The marker is removed only after the meta is saved, so the next run goes back to normal
		// scan choices.
		if (doFullScan) {
			try {
				FileUtil.deleteFile(fullScanFile);
			} catch (IOException e) {
				log.error("Failed to delete file " + fullScanFile, e);
			}
		}
	}

	/**
	 * Merges the new folder timestamps into the existing map in place and returns the largest
	 * non-null new value, or -1 if there is none. Missing folders are added, and null values are
	 * ignored. With setIfNewer true a larger value replaces the stored one, and with false a
	 * smaller one does. For example, {a:10} merged with {a:5, b:20} becomes {a:5, b:20} with false
	 * and {a:10, b:20} with true, and both return 20.
	 */
	protected long updateFoldersTimestamps(HashMap<String, Long> foldersTimestamps, HashMap<String, Long> newFoldersTimestamps, boolean setIfNewer) {
		long maxTimestamp = -1L;
		Iterator<Map.Entry<String, Long>> it = newFoldersTimestamps.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			String dir = entry.getKey();
			Long newTimestamp = entry.getValue();
			if (newTimestamp != null) {
				if (maxTimestamp == -1 || newTimestamp > maxTimestamp)
					maxTimestamp = newTimestamp;
				Long timestamp = foldersTimestamps.get(dir);
				if (timestamp == null || (setIfNewer && newTimestamp > timestamp) || (!setIfNewer && newTimestamp < timestamp)) {
					foldersTimestamps.put(dir, newTimestamp);
				}
			}
		}
		return maxTimestamp;
	}

	/**
	 * Writes the scan meta as a gzip-compressed Java serialized object to logsScan.ser in the node
	 * cache, replacing any earlier file. Failures are logged, not thrown. Closing the object
	 * stream also closes the gzip stream, which writes its trailer before the file stream closes.
	 */
	public void saveScanMeta(SyncLogsScanMeta meta) {
		File cacheDirectory = getNodeCacheDirectory();
		if (cacheDirectory == null || meta == null)
			return;

		if (!cacheDirectory.exists()) {
			if (!cacheDirectory.mkdirs()) {
				log.error("saveScanMeta: Unable create directory for " + cacheDirectory);
				return;
			}
		}

		File metaFile = new File(cacheDirectory, "logsScan.ser");
		try (FileOutputStream fos = new FileOutputStream(metaFile);
			 ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(fos));
		) {
			oos.writeObject(meta);
		} catch (Exception e) {
			log.error("Failed to save logs scan meta to file " + metaFile, e);
		}
	}

	/**
	 * Reads logsScan.ser back. It returns null when there is no cache directory, no file, or a
	 * read or class error, and read errors are logged.
	 */
	public SyncLogsScanMeta loadMeta() {
		File cacheDirectory = getNodeCacheDirectory();
		if (cacheDirectory == null)
			return null;

		File metaFile = new File(cacheDirectory, "logsScan.ser");
		if (!metaFile.exists()) {
			return null;
		}

		SyncLogsScanMeta meta = null;
		try (FileInputStream fis = new FileInputStream(metaFile);
			 ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(fis));
		) {
			meta = (SyncLogsScanMeta)ois.readObject();
		} catch (Exception e) {
			log.error("Failed to load logs scan meta to file " + metaFile, e);
		}

		return meta;
	}

	/**
	 * Builds a single-threaded ScanDirectoryRunner for one scan path. It applies the stored meta's
	 * last-modified limit, parent application and a copy of the folder timestamps to the given
	 * ScanConfiguration, and limits the scan to changed folders when any are given. These setters
	 * change the passed ScanConfiguration object itself.
	 */
	protected ScanDirectoryRunner createScanDirectoryRunner(LogsRepositoryScanConfiguration repositoryScanConfiguration
			, String scanPath, boolean forceCreation, String key, ScanConfiguration scanConfiguration, SyncLogsDirectoryScanMeta dirScanMeta
			, HashMap<String, Object> changedDirectories) {

		SyncLogsRepositoryConfiguration config = getRepositoryConfig();
		String configDir = config.getRepositoryDirectory();
		String nodeName = null;
		// The node name is the path below the repository directory without its last segment. For
		// example, configDir "/repo" and scanPath "/repo/hostA/app/" give "hostA/app" and then
		// "hostA". "/repo/hostA", or a path outside configDir, gives null.
		if (scanPath.startsWith(configDir)) {
			nodeName = scanPath.substring(configDir.length());
			if (nodeName.startsWith("\\") || nodeName.startsWith("/"))
				nodeName = nodeName.substring(1);
			if (nodeName.endsWith("\\") || nodeName.endsWith("/"))
				nodeName = nodeName.substring(0, nodeName.length()-1);
			nodeName = ZalmerioUtil.replaceAll(nodeName, "\\", "/");
			int index = nodeName.lastIndexOf("/");
			if (index != -1)
				nodeName = nodeName.substring(0, index);
			else
				nodeName = null;
		}

		ScanDirectoryRunner runner = null;

		ScanDirectory directory = new ScanDirectory();


		HashMap<String, Long> foldersTimestamps = null;
		if (dirScanMeta != null) {
			long mostUpdatedFolderTime = dirScanMeta.getMostUpdateFolderTime();
			// Only a positive most-updated folder time limits the scan to folders modified since
			// then.
			if (mostUpdatedFolderTime > 0)
				scanConfiguration.setMinDirectoriesLastModified(mostUpdatedFolderTime);

			String parentApplication = repositoryScanConfiguration.getParentApplication(true);
			if (parentApplication != null)
				scanConfiguration.setOnlineLogsApplication(parentApplication);

			foldersTimestamps = dirScanMeta.getFoldersTimestamps();
			// The runner gets a copy, so its changes do not reach the stored meta until
			// scanRepository() merges the returned timestamps.
			if (foldersTimestamps != null)
				foldersTimestamps = (HashMap<String, Long>)foldersTimestamps.clone();
		}

		directory.setScanConf(scanConfiguration);
		directory.setScanPath(scanPath);
		runner = new ScanDirectoryRunner(directory, "syncScanRunner." + key);
		String parentModuleId = repositoryScanConfiguration.getParentModuleId(true);
		runner.setParentModuleId(parentModuleId);
		runner.setNodeName(nodeName);
		runner.setScanConf(scanConfiguration);


		// An empty or null folder key stands for the root and removes the folder filter. Otherwise
		// only the listed folders are scanned, one subfolder level deep. For example, keys "/r/a"
		// and "/r/b" become two scan paths.
		if (changedDirectories != null && !changedDirectories.isEmpty()) {
			Iterator<String> it = changedDirectories.keySet().iterator();
			List<String> dirsList = new ArrayList<>();
			while (it.hasNext()) {
				String dir = it.next();
				if (dir == null || dir.isEmpty()) {
					dirsList = null;
					break;
				}
				dirsList.add(dir);
			}
			if (dirsList != null && !dirsList.isEmpty()) {
				runner.setScanPaths(dirsList.toArray(new String[0]));
				scanConfiguration.setSubdirsScanLevel(1);
			}
		}

		runner.setFoldersTimestamps(foldersTimestamps);

		runner.setScannerLog(log);
		runner.setNumberOfAvailableThreads(1);
		runner.setStatus(new JobStatus());

		return runner;
	}

	/**
	 * The node cache is the cache directory plus the node key. With a null cache directory,
	 * java.io.File ignores the parent and gives a relative path named by the key.
	 */
	public File getNodeCacheDirectory() {
		return new File(getCacheDirectory(), getNodeRunnerKey());
	}

	/**
	 * Starts one directory runner on the shared thread pool and reads its results on this thread
	 * until they are complete, the run is cancelled, or a read returns nothing. Each result
	 * updates the root metadata, the repository files, checksum errors, notifications, metrics and
	 * the changed-folder map. When not cancelled, it then records timestamps and completion
	 * notifications, saves the runner's metadata and checksums, and adds the data volume to the
	 * licence.
	 */
	public void runSyncLogsDirectory(SyncLogsDirectoryRunner directoryRunner) throws Exception {
		metrics = SyncLogsMetric.builder()
				.directoryRunner(directoryRunner)
				.taskId(getJobId())
				.taskName(getJobName())
				.build()
				.init();


		SyncLogsRootDiretoryMeta rootMeta = directoryRunner.getRootMeta();
		// Set before the work starts, so stop() can reach this runner and getFilePath() builds
		// paths from its sync directory.
		currentRunner = directoryRunner;

		// The repository path is the node repository directory joined with the directory's own
		// repository directory, such as "nodeA" and "app1" giving "nodeA/app1". The repository is
		// reinitialised only when this differs from its current path, and the path is not reset
		// between directories.
		String prevRelative = repository.getRelativePath();
		String relativePath = config.getRepositoryDirectory();
		if (relativePath == null)
			relativePath = "";

		String directoryRepositoryPath = currentRunner.getRequest().getConfig().getRepositoryDirectory();
		if (directoryRepositoryPath != null && !directoryRepositoryPath.isEmpty()) {

			if (!relativePath.isEmpty()) {
				if (!relativePath.endsWith("/") && !relativePath.endsWith("\\"))
					relativePath = relativePath + "/";
			}

			relativePath = relativePath + directoryRepositoryPath;
		}

		if (prevRelative != null && !prevRelative.equals(relativePath)) {
			repository.setRelativePath(relativePath);
			repository.reinit();
		}

		directoryRunner.setRepositoryRootDirectory(repository.getRootDirectory());

		// Repository files that are missing lose their metadata. The iterator's remove avoids a
		// ConcurrentModificationException on the files map.
		if (isRecreateData() && rootMeta != null && rootMeta.getFilesMap() != null && !rootMeta.getFilesMap().isEmpty()) {
			Set<Map.Entry<String, SyncLogsFileMeta>> set = rootMeta.getFilesMap().entrySet();
			Iterator<Map.Entry<String, SyncLogsFileMeta>> iter = set.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SyncLogsFileMeta> entry = iter.next();
				File f = repository.getRepositoryFilePath(entry.getValue());
				if (!f.exists()) {
					iter.remove();
				}
			}
		}

		if (debug && log.isDebugEnabled()) {
			log.debug("node runner runSyncLogsDirectory  " + getJobName() + " (" + getJobId() + ")");
		}
		// checksumTime stays -1 unless a checksum pass is due. calculatData adds up the bytes
		// written for licence accounting.
		long checksumTime = -1;
		int checksumRetries = 0;
		long calculatData = 0;

		// Data volume counts toward the licence only when the licence feature string contains
		// "logssync", ignoring case.
		boolean updateLicense = false;
		String updateLicenseStr = ZalmerioLicenseManager.getInstance().getFeatureString();
		if (updateLicenseStr != null) {
			updateLicenseStr = updateLicenseStr.toLowerCase();
			updateLicense = updateLicenseStr.contains("logssync");
		}

		// A null change map turns off changed-folder tracking when repository scanning is
		// disabled.
		HashMap<String, Object> changesMap = null;
		if (!isDisableScanRepositoryLogs())
			changesMap = new HashMap<>();

		// A checksum pass is kept only if checksums are enabled, the interval is positive, and the
		// step start from DateUtil is later than the last checksum time, or checksumUpdate is set.
		// In every other case the request's checksum config is cleared. That also stops the
		// checksum timestamp and saveChecksum() at the end.
		if (currentRunner.getRequest().getChecksumConfig() != null) {
			SyncLogsChecksumConfiguration checksumConfig = currentRunner.getRequest().getChecksumConfig();
			if (checksumConfig.isEnabled()) {

				if (checksumErrors == null)
					checksumErrors = new ArrayList<>();

				String intervalStr = checksumConfig.getInterval();

				checksumRetries = checksumConfig.getRetryAttempts();
				long interval = (intervalStr != null && !intervalStr.isEmpty() ? DateUtil.getDescriptiveTimeInterval(intervalStr) : -1);
				if (interval > 0) {

					long prevUpdate = rootMeta.getChecksumTimestamp();
					long startTime = DateUtil.getStartTimeByStep(System.currentTimeMillis(), interval);
					if (startTime > prevUpdate || checksumUpdate)
						checksumTime = startTime;
					else
						currentRunner.getRequest().setChecksumConfig(null);

				} else {
					currentRunner.getRequest().setChecksumConfig(null);
				}
			} else {
				currentRunner.getRequest().setChecksumConfig(null);
			}

			// A forced checksum update removes the metadata and error count of each file with
			// positive checksum errors.
			if (checksumUpdate) {
				HashMap<String, Integer> chcksumErrorsMap = rootMeta.getChecksumErrors();
				if (chcksumErrorsMap != null) {
					for (String path : chcksumErrorsMap.keySet()) {
						int errorsCount = chcksumErrorsMap.get(path);
						if (errorsCount > 0) {
							SyncLogsFileMeta meta = rootMeta.getFileMeta(path);
							if (meta != null) {
								rootMeta.removeFileMeta(path);
								rootMeta.removeChecksumError(path);
							}
						}
					}
				}
			}
		}


		// The runner produces results on a pool thread, while this thread takes them through
		// result.readResults().
		Configuration.generalCacheThreadPool.submit(directoryRunner);
		SyncLogsDirectoryRunnerResult result = directoryRunner.getResult();
		String completedError = null;
		boolean hasData = false;
		if (result != null) {

			boolean completed = false;
			// The most data one read may return, set by the readChunkSize property with a default
			// of 1048576.
			long max = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.readChunkSize", 1048576);

			// One response object is reused: it is passed to each read and reset afterwards. A
			// null return ends the loop.
			SyncLogsRunnerResultResponse reuseResult = new SyncLogsRunnerResultResponse();

			long startTime = System.currentTimeMillis();
			this.metrics.metricEvent("event.data-sync.start", "Events", null);
			// Built once per directory. The per-chunk puts below overwrite the same file keys each
			// time, and context attributes from metrics info are added last.
			AttributesBuilder attributesBuilder = Attributes.builder();
			if (TelemetryUtils.isTelemetryEnabled() && config != null && config.getMetricsInfo() != null) {
				attributesBuilder
						.put(AttributeKey.stringKey("job.id"), getJobId())
						.put(AttributeKey.stringKey("job.name"), getJobName())
						.put(AttributeKey.stringKey("profile"), "dummy-profile")
						.put(AttributeKey.stringKey("nodes.source.id"), config.getRemoteAccount() == null ? null : config.getRemoteAccount().getId())
						.put(AttributeKey.stringKey("nodes.source.name"), config.getRemoteAccount() == null ? null : config.getRemoteAccount().getAccountName())
						.put(AttributeKey.stringKey("nodes.destination.id"), "zalmerio-localhost")
						.put(AttributeKey.stringKey("nodes.destination.name"), "localhost")
						.put(AttributeKey.stringKey("appTags"), appTagsString);

				Map<String, String> contextAttributes = config.getMetricsInfo().getContextAttributes();
				if (contextAttributes != null && !contextAttributes.isEmpty()) {
					for (Map.Entry<String, String> entry : contextAttributes.entrySet()) {
						attributesBuilder.put(AttributeKey.stringKey(entry.getKey()), entry.getValue());
					}
				}
			}

			SyncLogsLimitValidator limitValidator = new SyncLogsLimitValidator(rootMeta);
			while (!completed && !isCancel() ) {
				// The limit check runs before every read. Its exception reaches the catch in
				// execute0(), where it can raise the limit alert.
				limitValidator.validate();

				// The read timeout is read from the properties on every pass and defaults to 60000
				// ms.
				long timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.readResults.runner.timeout", 60000);

				reuseResult = result.readResults(max, timeout, reuseResult);

				if (reuseResult != null) {

					List<SyncLogsFileResult> list = reuseResult.getResultsList();

					if (list != null) {
						// Set for every batch that has a list, so it tells whether the latest such
						// batch had entries.
						hasData = !list.isEmpty();
						for (SyncLogsFileResult syncLogsFileResult: list) {
							SyncLogsFileMeta meta = syncLogsFileResult.getFileMeta();
							String name = meta.getFilePath();

							// Results for a path whose write failed earlier are ignored.
							if (failedLogs.contains(name)) {
								if (debug && log.isDebugEnabled())
									log.debug("node runner found failed file " + name + " , task = " + getJobName() + " (" + getJobId() + ")");
								continue;
							}

							// Type 4 results remove the file's metadata and send a delete
							// notification.
							if (syncLogsFileResult.getType() == 4) {

								if (debug && log.isDebugEnabled())
									log.debug("node runner remove file " + name + " , task = " + getJobName() + " (" + getJobId() + ")");

								rootMeta.removeFileMeta(name);

								metricEventFileResult(syncLogsFileResult, null);

								fileNotification(SyncLogsNotificationType.FILE_DELETE, meta, null);

							} else if (syncLogsFileResult.getType() == 7) {

								// Type 7 results compare a checksum of the local file over
								// meta.length bytes with the checksum in the metadata. A mismatch
								// below the retry limit, or with retries set to -1, removes the
								// metadata and counts the error. At exactly the limit, the error
								// is counted and added to the alert list, and the metadata is
								// kept. With retries -2, or past the limit, the metadata is kept
								// and nothing else happens. For example, with 2 retries the counts
								// 0 and 1 remove the metadata and count 2 adds an alert line.
								boolean addMetaData = true;
								if (meta.getChecksum() != null) {

									File f = repository.getRepositoryFilePath(meta);
									if (f != null) {

										if (debug && log.isDebugEnabled())
											log.debug("node runner checksum file " + f + " , task = " + getJobName() + " (" + getJobId() + ")");

										SyncLogsChecksumRunner runner = new SyncLogsChecksumRunner(config.getCheckSumConfig());
										byte[] bytes = runner.doCheckSum(f, meta.length);

										boolean checksumEquals = Arrays.equals(bytes, meta.getChecksum());

										int checksumErrorsCount = rootMeta.getChecksumErrors(name);

										if (!checksumEquals) {
											if (checksumErrorsCount < checksumRetries || checksumRetries == -1) {
												rootMeta.removeFileMeta(name);
												rootMeta.addChecksumError(name);
												addMetaData = false;
											} else if (checksumRetries != -2 && checksumErrorsCount == checksumRetries) {

												rootMeta.addChecksumError(name);

												// Source paths use the sync directory's separator
												// style, and a directory with no separator gets "/".
												// For example "C:\logs" plus "a.log" gives
												// "C:\logs\a.log".
												String remoteFile = currentRunner.getRequest().getConfig().getSyncDirectory();
												if (!remoteFile.endsWith("/") && !remoteFile.endsWith("\\")) {
													if (remoteFile.contains("/")) {
														remoteFile = remoteFile + "/";
													} else if (remoteFile.contains("\\")) {
														remoteFile = remoteFile + "\\";
													} else
														remoteFile = remoteFile + "/";
												}

												remoteFile = remoteFile + name;

												String error = "Remote file: " + WebUtil.doHTMLEncoding(remoteFile, true) + " (checksum: " + ZalmerioUtil.bytesToHex(meta.getChecksum())
														+ ")\n<br>Local file: " + WebUtil.doHTMLEncoding(f.toString(), true) + " (checksum: " + ZalmerioUtil.bytesToHex(bytes) + ")";
												checksumErrors.add(error);
											}
										} else {
											// A matching checksum clears any earlier error count
											// for the file.
											if (checksumErrorsCount > 0)
												rootMeta.removeChecksumError(name);
										}
									}
								}

								if (addMetaData)
									rootMeta.addFileMeta(meta);

								metricEventFileResult(syncLogsFileResult, null);

							} else if (syncLogsFileResult.getType() == 8) {

								if (debug && log.isDebugEnabled())
									log.debug("node runner completed file " + name + " , task = " + getJobName() + " (" + getJobId() + ")");

								// Type 8 results store the final metadata and send a completed
								// notification.
								rootMeta.addFileMeta(meta);

								metricEventFileResult(syncLogsFileResult, null);

								fileNotification(SyncLogsNotificationType.FILE_COMPLETED, meta, null);

							} else if (syncLogsFileResult.getType() == 5) {

								if (debug && log.isDebugEnabled())
									log.debug("node runner fail file " + name + " , task = " + getJobName() + " (" + getJobId() + ")");

								// Type 5 failure details are kept only while notifications are
								// configured. They go on the existing metadata or on a new minimal
								// entry, so the failure counts last in the root metadata.
								if (notificationsService != null && meta.getFailureInfo() != null) {
									SyncLogsFileMeta fileMeta = rootMeta.getFileMeta(meta.getFilePath());
									if (fileMeta != null) {
										fileMeta.setFailureInfo(meta.getFailureInfo());
									} else {
										SyncLogsFileMeta newMeta = new SyncLogsFileMeta();
										newMeta.setFilePath(meta.getFilePath());
										newMeta.setFileName(meta.getFileName());
										newMeta.setFailureInfo(meta.getFailureInfo());
										newMeta.setFileType(meta.getFileType());
										newMeta.setState(meta.getState());

										rootMeta.addFileMeta(newMeta);
										fileMeta = newMeta;
									}

									if (isAllowSendingErrorNotification(fileMeta))
										fileNotification(SyncLogsNotificationType.FILE_READ_FAILURE, meta, syncLogsFileResult.getError());
								}

								metricEventFileResult(syncLogsFileResult, null);

							} else if (syncLogsFileResult.getData() != null) {

								try {
									long fileStartTime = System.currentTimeMillis();

									// The directory attribute uses the platform separator and is
									// the sync directory plus the file's parent part. For example
									// "/var/log" and "app/a.log" give "/var/log/app/".
									// Uncompressed bytes are counted as end position minus start
									// position.
									if (TelemetryUtils.isTelemetryEnabled()) {
										String syncDirectory = currentRunner.getRequest().getConfig().getSyncDirectory();
										if (!syncDirectory.endsWith(File.separator)) {
											syncDirectory = syncDirectory + File.separator;
										}
										int separatorIndex = meta.filePath.lastIndexOf(File.separator);
										if (separatorIndex != -1)
											syncDirectory = syncDirectory + meta.filePath.substring(0, separatorIndex) + File.separator;
										attributesBuilder
												.put("directory", syncDirectory)
												.put("filename", meta.fileName)
												.put("file_length", meta.length)
												.put("start_pos", syncLogsFileResult.getStartPos())
												.put("read_pos", meta.readPos);

										Attributes counterAttributes = attributesBuilder.build();

										long uncompressedBytes = syncLogsFileResult.getEndPos() - syncLogsFileResult.getStartPos();
										OpenTelemetryProvider.instance().createLongCounter("xplg.flux.data-sync", "system.io.chunks.received",
												"", "number of data chunks successfully received at the destination").add(1L, counterAttributes);
										OpenTelemetryProvider.instance().createLongCounter("xplg.flux.data-sync", "system.io.bytes.received.uncompressed",
												"bytes", "number of uncompressed bytes successfully received at the destination").add(uncompressedBytes, counterAttributes);
									}

									File f = repository.writeFileResult(syncLogsFileResult);

									if (MetricRecorder.isMetricEnabled()) {
										Map<String, String> attributesForSyncLogsFileResult = metrics.createAttributesForSyncLogsFileResult(syncLogsFileResult);
										metrics.metricInfo("system.io.write.cpu.time", fileStartTime, System.currentTimeMillis()-fileStartTime, attributesForSyncLogsFileResult);
										metrics.metricInfo("system.io.bytes.write", fileStartTime, syncLogsFileResult.getData().length, attributesForSyncLogsFileResult);
									}

									if (debug && log.isDebugEnabled())
										log.debug("node runner write file " + name + " , to " + f + " from pos " + syncLogsFileResult.getStartPos() + " to pos " + syncLogsFileResult.getEndPos() + " , task = " + getJobName() + " (" + getJobId() + ")");

									// Licence accounting counts the length of the received data
									// array, not the position range.
									if (updateLicense && syncLogsFileResult.getData() != null) {
										calculatData += syncLogsFileResult.getData().length;
									}

									// A result of type 1, or one starting at position 0, counts as
									// a new file for notification and change tracking.
									if (syncLogsFileResult.getType() == 1 || syncLogsFileResult.getStartPos() == 0) {
										if (debug && log.isDebugEnabled()) {
											log.debug("node runner new file " + name);
										}
										fileNotification(SyncLogsNotificationType.FILE_NEW, meta, null);
									}

									metricEventFileResult(syncLogsFileResult, null);

									// For each parent folder, the change map holds a single file
									// name, then a list once a second file arrives. When a new
									// file finds that list already at 21 entries, the value
									// becomes "". Only the keys are read by
									// createScanDirectoryRunner().
									if (f != null && !isDisableScanRepositoryLogs() && (syncLogsFileResult.getType() == 1 || syncLogsFileResult.getStartPos() == 0)) {
										rootMeta.setFilesCreatedTimestamp(System.currentTimeMillis());
										String path = f.getParentFile().getAbsolutePath();
										String fileName = f.getName();
										if (changesMap != null) {
											Object obj = changesMap.get(path);
											if (obj == null) {
												changesMap.put(path, fileName);
											} else {
												if (obj instanceof String) {
													String str = (String) obj;
													if (!str.isEmpty()) {
														List<String> l = new ArrayList<>();
														l.add(str);
														l.add(fileName);
														changesMap.put(path, l);
													}
												} else if (obj instanceof List) {
													List<String> l = (List<String>) obj;
													if (l.size() > 20) {
														changesMap.put(path, "");
													} else {
														l.add(fileName);
													}
												}
											}
										}
									}

									// The data reference is cleared before the metadata is stored,
									// so the chunk bytes are not kept.
									syncLogsFileResult.setData(null);
									rootMeta.addFileMeta(meta);
								} catch (Exception e) {
									log.error("Failed to write to repository", e);
									// After a write failure, all later results for this path are
									// skipped. The failure info is replaced when missing or
									// read-type, which restarts its count, and then it is counted.
									failedLogs.add(name);
									if (notificationsService != null) {
										SyncLogsFileMeta fileMeta = rootMeta.getFileMeta(meta.getFilePath());
										if (fileMeta == null) {
											SyncLogsFileMeta newMeta = new SyncLogsFileMeta();
											newMeta.setFilePath(meta.getFilePath());
											newMeta.setFileName(meta.getFileName());
											newMeta.setFileType(meta.getFileType());
											newMeta.setState(meta.getState());

											rootMeta.addFileMeta(newMeta);
											fileMeta = newMeta;
										}
										if (fileMeta.getFailureInfo() == null || fileMeta.getFailureInfo().isReadType()) {
											SyncLogsMetaFailureInfo failureInfo = new SyncLogsMetaFailureInfo();
											failureInfo.setReadType(false);
											fileMeta.setFailureInfo(failureInfo);
										}
										fileMeta.getFailureInfo().increaseError();

										if (isAllowSendingErrorNotification(fileMeta))
											fileNotification(SyncLogsNotificationType.FILE_WRITE_FAILURE, meta, e.getMessage());
									}
								}
							} else {
								metricEventFileResult(syncLogsFileResult, null);
								// Other results only produce a metric event, and type 3 also
								// stores the metadata.
								if (syncLogsFileResult.getType() == 3) {
									rootMeta.addFileMeta(meta);
								}
							}
						}
					}
					// An error on the final response comes before an error on the overall result.
					completed = reuseResult.isComplete();
					if (completed && StringUtil.isNotEmpty(reuseResult.getError()))
						completedError = reuseResult.getError();
					else if (completed && StringUtil.isNotEmpty(result.getError()))
						completedError = result.getError();

					reuseResult.reset();

					continue;
				}

				if (debug && log.isDebugEnabled())
					log.debug("node runner no result from queue , task = " + getJobName() + " (" + getJobId() + ")");
				break;
			}

			// The changed folders are handed to the runner even when cancelled, for
			// scanRepository() to read.
			directoryRunner.setChangedDiretoriesMap(changesMap);

			// A cancelled run returns here without saving metadata, checksums or licence volume.
			if (isCancel())
				return;


			if (directoryRunner.getRequest().getChecksumConfig() != null)
				rootMeta.setChecksumTimestamp(checksumTime == -1 ? System.currentTimeMillis() : checksumTime);

			// A directory where no new file was seen gets the current time as its created
			// timestamp once, while it is still -1.
			if (rootMeta.getFilesCreatedTimestamp() == -1)
				rootMeta.setFilesCreatedTimestamp(System.currentTimeMillis());

			// Completion notifications and end events are sent only when the results finished. A
			// loop that ended on a null read saves metadata without them.
			if (completed) {
				if (debug && log.isDebugEnabled())
					log.debug("node runner completed task  " + getJobName() + " (" + getJobId() + ")");

				if (StringUtil.isNotEmpty(completedError)) {
					status.setFailed(true);
					status.setCurrentStatus(completedError);

					if (TelemetryUtils.isTelemetryEnabled()) {
						Attributes attributes = Attributes.of(
								AttributeKey.stringKey("error"), completedError,
								AttributeKey.stringKey("error-description"), completedError
						);
						sendTelemetryEvent("event.data-sync.end", attributes);
					}

					taskNotification(SyncLogsNotificationType.TASK_COMPLETED_WITH_ERROR, completedError);

					// With an error and no data in the latest batch, the directory failure count
					// goes up and a failed-task notification may follow. Receiving data clears
					// that failure info.
					if (!hasData) {
						SyncLogsMetaFailureInfo failureInfo = rootMeta.getFailureInfo();
						if (failureInfo == null) {
							failureInfo = new SyncLogsMetaFailureInfo();
							rootMeta.setFailureInfo(failureInfo);
						}
						failureInfo.increaseError();

						if (isAllowSendingErrorNotification(failureInfo))
							taskNotification(SyncLogsNotificationType.TASK_FAILED, completedError);
					} else {
						rootMeta.setFailureInfo(null);
					}
				} else {
					Attributes attributes = Attributes.of(
							AttributeKey.stringKey("error"), "",
							AttributeKey.stringKey("error-description"), ""
					);
					sendTelemetryEvent("event.data-sync.end", attributes);

					taskNotification(SyncLogsNotificationType.TASK_COMPLETED, null);
					rootMeta.setFailureInfo(null);
				}
			}

			this.metrics.metricInfo("process.time", startTime, System.currentTimeMillis()- startTime, null);
			this.metrics.metricEvent("event.data-sync.end", "Events", null);

			// The runner's metadata is saved on every run that was not cancelled, whether or not
			// it completed.
			directoryRunner.saveMeta();

			if (debug && log.isDebugEnabled())
				log.debug("node runner save meta task  " + getJobName() + " (" + getJobId() + ")");

			if (calculatData > 0)
				SiteManagment.getInstance().getZalmerioManagment().increaseCurrentDataSlotIndexSize(calculatData);


			if (directoryRunner.getRequest().getChecksumConfig() != null)
				directoryRunner.saveChecksum();

		}
	}

	protected boolean isAllowSendingErrorNotification(SyncLogsFileMeta fileMeta) {
		return isAllowSendingErrorNotification(fileMeta == null ? null : fileMeta.getFailureInfo());
	}

	/**
	 * Allows a notification only after the configured failure count is reached and the failures
	 * cover at least the configured time span. After that it repeats at most once per keep-send
	 * period, or, when that period is negative, only while no notification has been sent yet.
	 * Passing records the current time, so call it only when about to send. For example, with 3
	 * retries, a count of 2 returns false.
	 */
	protected boolean isAllowSendingErrorNotification(SyncLogsMetaFailureInfo failureInfo) {
		if (notificationsService == null || config.getNotificationsServiceConfiguration() == null || failureInfo == null)
			return false;

		int retries = config.getNotificationsServiceConfiguration().getFailureNumberOfReties();
		if (retries > 0 && failureInfo.getCount() < retries) {
			return false;
		}

		long failureTime = config.getNotificationsServiceConfiguration().getFailureRetriesTime();
		if (failureTime >= 0 && (failureInfo.getLastFailureTime() - failureInfo.getFirstFailureTime() < failureTime)) {
			return false;
		}

		long keepSendingTime = config.getNotificationsServiceConfiguration().getFailureNotificationKeepSendTime();
		if (keepSendingTime >= 0) {
			if (System.currentTimeMillis() - failureInfo.getLastNotificationTime() < keepSendingTime)
				return false;
		} else {
			if (failureInfo.getLastNotificationTime() > 0)
				return false;
		}

		failureInfo.setLastNotificationTime(System.currentTimeMillis());

		return true;
	}

	/**
	 * The metric is recorded only when MetricRecorder is enabled, and extra attributes overwrite
	 * matching generated keys.
	 */
	protected void metricEventFileResult(SyncLogsFileResult syncLogsFileResult, Map<String, String> extraAttributes) {
		if (MetricRecorder.isMetricEnabled()) {
			Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(syncLogsFileResult);
			if (extraAttributes != null)
				att.putAll(extraAttributes);
			metrics.metricEvent("event.data-sync.file", "File Event", att);
		}
	}
	/**
	 * Sends a file notification only when a notifications service exists. Both paths need a file
	 * name. The target path is changed to the separator style of the repository's configured
	 * directory, where "\\\\+" turns each run of backslashes into one "/".
	 */
	protected void fileNotification(SyncLogsNotificationType type, SyncLogsFileMeta meta, String failureReason) {
		if (notificationsService == null)
			return;
		SyncLogsFileNotification notification = new SyncLogsFileNotification(type);

		notification.setTaskInfo(taskInfo);

		if (meta != null) {
			String fileName = meta.getFileName();
			if (fileName != null) {
				File f = repository.getRepositoryFilePath(meta);
				if (f != null) {
					String path = f.getAbsolutePath();
					if (repository.getConfig() != null) {
						String repositoryDirectory = repository.getConfig().getRepositoryDirectory();
						if (repositoryDirectory != null) {
							if (repositoryDirectory.contains("/")) {
								path = path.replaceAll("\\\\+", "/");
							} else if (repositoryDirectory.contains("\\")) {
								path = path.replace("/", "\\");
							}
						}
					}

					notification.setTargetPath(path);
				}

				String remoteFile = getFilePath(fileName);

				notification.setSourcePath(remoteFile);
				notification.setLastModified(meta.getLastModified());
				notification.setLastSynced(meta.getLastUpdated());
				notification.setSize(meta.getLength());

			}
		}

		if (failureReason != null)
			notification.setFailureReason(failureReason);


		if (notificationsService != null)
			notificationsService.addFileNotification(notification);

		this.metrics.metricEvent("event.data-sync.file", "File Event", null);
	}

	/**
	 * Joins a file name to the current runner's sync directory using that directory's separator,
	 * such as "/var/log" and "a.log" giving "/var/log/a.log".
	 */
	private String getFilePath(String fileName) {
		String remoteFile = currentRunner.getRequest().getConfig().getSyncDirectory();
		if (!remoteFile.endsWith("/") && !remoteFile.endsWith("\\")) {
			if (remoteFile.contains("/")) {
				remoteFile = remoteFile + "/";
			} else if (remoteFile.contains("\\")) {
				remoteFile = remoteFile + "\\";
			} else
				remoteFile = remoteFile + "/";
		}

		remoteFile = remoteFile + fileName;
		return remoteFile;
	}

	private void sendTelemetryEvent(String eventType) {
		sendTelemetryEvent(eventType, Attributes.empty());
	}

	/**
	 * The error text and description are sent as attributes of a single span event.
	 */
	private void sendTelemetryEventWithError(String eventType, String error, String errorDescription) {
		if (TelemetryUtils.isTelemetryEnabled()) {
			sendTelemetryEvent(eventType,
					Attributes.of(AttributeKey.stringKey("error"), error,
							AttributeKey.stringKey("error-description"), errorDescription));
		}
	}

	/**
	 * Each event gets its own span, named by the job and ended at once. The given attributes
	 * override base span attributes that use the same key.
	 */
	private void sendTelemetryEvent(String eventType, Attributes attributes) {
		if (TelemetryUtils.isTelemetryEnabled()) {
			// span attributes are only built when metrics info is configured
			Attributes baseAttributes = spanAttributes == null ? Attributes.empty() : spanAttributes;
			OpenTelemetryProvider.instance().createSpan("xplg.flux.data-sync", getJobName())
					.addEvent(eventType, baseAttributes.toBuilder().putAll(attributes).build())
					.end();
		}
	}

	/**
	 * The notification is built whether or not a service exists. Only TASK_COMPLETED notifications
	 * carry a last synced time.
	 */
	protected void taskNotification(SyncLogsNotificationType type, String failureReason) {
		SyncLogsTaskNotification notification = new SyncLogsTaskNotification(type);

		notification.setTaskInfo(taskInfo);

		if (type == SyncLogsNotificationType.TASK_COMPLETED)
			notification.setLastSynced(System.currentTimeMillis());

		if (failureReason != null)
			notification.setFailureReason(failureReason);

		if (notificationsService != null)
			notificationsService.addTaskNotification(notification);
	}

	/**
	 * Registers this runner as a TASKS process under a new system id, labelled with its unique key
	 * and with "" when the host is null.
	 */
	public void addProcessInfo(UserContext context, JobStatus status, String desc) {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String name = jobName == null ? getNodeRunnerKey() : jobName + " " + getNodeRunnerKey(); ;

		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, name
				, desc, this, context, status, null, "Task", getUniqueKey(), name, getHost() == null? "" : getHost());
		ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
	}

	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	public String getNodeRunnerKey() {
		return key;
	}

	/**
	 * For example, jobId "42" and node key "node1" give "42_node1", and a null jobId gives
	 * "node1".
	 */
	public String getUniqueKey() {
		return jobId == null ? getNodeRunnerKey() : jobId + "_" + getNodeRunnerKey();
	}

	@Override
	public void dispose() {

	}

	/**
	 * After the default fields are read, init() rebuilds the key, accounts, task info and
	 * notification service. A host that was deserialized is restored if init() left host null.
	 * Init failures are only logged, so deserialization still completes.
	 */
	private void readObject(ObjectInputStream aInputStream)
			throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();

		String host = this.host;
		try {
			init();

			if (host != null && this.host == null)
				this.host = host;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Only non-transient fields are written, so runners, the repository, metrics and the
	 * notification service are rebuilt after reading.
	 */
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}


	/**
	 * Pairs a scan runner with the scan meta it was created from, in the order the runners are run
	 * in scanRepository().
	 */
	@AllArgsConstructor
	static class LogsSyncDirectorySyncInfo {
		final ScanDirectoryRunner runner;
		final SyncLogsDirectoryScanMeta meta;
	}
}
