/*
 * Task that loads a log-sync configuration file, builds one node runner per configured node, and
 * runs the runners either as one queued job or on a bounded thread pool. execute() first checks
 * the disabled state, the license and registration. executeScanFromConfigurationFile() then loads
 * the config, creates the repository directory, turns marker files in the task cache directory
 * into the full-scan, recreate-data and checksum-update flags, gives each runner a rotated list of
 * proxy accounts, and dispatches the runners. Marker files are deleted after a successful
 * dispatch. In thread mode, doFinal() then gathers checksum errors from all runners into one
 * system alert.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.flux.jobs.builders.ZalmeRioLogSyncMultiJobBuilder;

@NoArgsConstructor
public class SyncLogsTask extends XpoTask implements ZalmeRioSystemProcess {

	public final static String TYPE_SYNC_LOGS = "syncLogs";
	
	/**
	 * Attribute that holds the sync configuration path; it is read in setConfiguration and written
	 * back in getConfiguration.
	 */
	public final static String ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH = "synLogsConfigurationFilePath";
	
	public static final String ATT_CREATE_CONFIGURATION = "createConfiguration";
	
	/**
	 * Names of marker files in the task cache directory; a file only has to exist to switch on the
	 * matching mode for the next run.
	 */
	public final static String FULL_SCAN_FILE_NAME = "fullscan";
	
	public final static String RECREATE_DATA_FILE_NAME = "recreateData";
	
	public final static String CHECKSUM_UPDATE_FILE_NAME = "checksumUpdate";
	
	@Getter
	@Setter
	protected String syncLogsConfigurationFilePath = "";
	
	@Getter
	@Setter
	protected SyncLogsNodeRunner[] nodeRunners = null;
	
	@Getter
	@Setter
	protected SyncLogsConfiguration config = null;
	
	/**
	 * Set by addProcessInfo; removeProcessInfo removes only the most recently registered entry.
	 */
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	/**
	 * Assigned by createThreadsUtilization; stop() has an effect only after that has run.
	 */
	protected ThreadsUtilization threadsUtilization = null;
	
	/**
	 * Limits how many checksum errors go into the HTML alert body in doFinal; the plain-text
	 * message part still lists every error.
	 */
	protected int checksumAlertMaxErrors = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("tasks.logssync.checksumAlertMaxErrors", 100);
	
	/**
	 * True (the default) queues one multi-node job; false runs the runners here on a thread pool
	 * and then calls doFinal.
	 */
	protected boolean runAsJob = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.runAsJob", true);
	
	@Getter
	@Setter
	protected LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
	
	@Getter
	@Setter
	protected boolean recreateData = false;
	
	@Getter
	@Setter
	protected boolean doFullScan = false;
	
	@Getter
	@Setter
	protected boolean checksumUpdate = false;
	
	@Override
	public void execute() {
		try {
			if (isDisabled()) {
				return;
			}
			
			if (!shouldBeExecutedByLicense()) {
				return;
			}
			
			// Goes ahead if registration succeeds, or without registering when
			// tasks.logssync.doRegister is false.
			boolean canRun = register() || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.doRegister", true);
			if (!canRun) {
				log.error("Cannot execute task " + getName() + "(" + getId() + ")");
				return;
			}
			
			executeScanFromConfigurationFile();
			
		} catch (Throwable e) {
			// Catching Throwable keeps any failure, Errors included, from leaving execute(); it is
			// only logged.
			log.error("Failed to execute task " + getName(), e);
		}
		finally {
			// unRegister runs on every exit path, including the early returns for disabled or
			// unlicensed tasks; its own failures are only logged.
			try {
				unRegister();
			} catch (Throwable t) {
				log.error("Failed to unregister task " + getName() + " (" + getId() + ")", t);
			}
		}
		
	}

	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// A missing attribute gives an empty path rather than null, so loadSyncLogsConfiguration
		// still tries to load it.
		setSyncLogsConfigurationFilePath(XMLUtil.getAttribute(elem, ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, ""));
		// Scan settings are parsed from the same element and later attached to the loaded config
		// as its parent scan config.
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element  elem = super.getConfiguration(doc);
		
		// Mirrors setConfiguration: the path attribute and the nested scan-config element are
		// written only when present.
		if (getSyncLogsConfigurationFilePath() != null)  {
			
			elem.setAttribute(ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, getSyncLogsConfigurationFilePath());
		}
		
		if (logsRepositoryScanConfig != null) {
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
	
	/**
	 * Returns null only when the path is null; otherwise it expands environment variables in the
	 * path, loads the file and attaches the task-level scan config as parent.
	 */
	public SyncLogsConfiguration loadSyncLogsConfiguration() {
		
		SyncLogsConfiguration config = null;
		
		String file = getSyncLogsConfigurationFilePath();
		if (file != null) {
			
			file = ZalmerioUtil.replaceWithEnvVariables(file);
			
			config = new SyncLogsConfiguration();
			
			config.load(file);
			
			config.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
		}
		
		return config;
	}
	
	
	protected void executeScanFromConfigurationFile() {
		SyncLogsConfiguration config = loadSyncLogsConfiguration();
		
		if (config != null) {
			// Kept in the field because createThreadsUtilization and doFinal read it later.
			this.config = config;
			
			if (config.getRepositoryConfig() != null) {
				
				String repositoryDirectory = config.getRepositoryConfig().getRepositoryDirectory();
				
				if (repositoryDirectory != null) {
					
					File rootDirectory = new File(repositoryDirectory).getAbsoluteFile();
				
					// A missing repository directory is created unless
					// tasks.logssync.createDirectory is false; if mkdirs fails, the error is
					// logged with a stack trace and the run goes on.
					if (!rootDirectory.exists()) {
						
						boolean createDirectory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.createDirectory", true);
					
						if (createDirectory) {
							
							if (!rootDirectory.mkdirs()) {
								log.error("Unable to create repository directory " + rootDirectory, new Exception());
							}
						}
					}
				}
			}
			
			
			File taskDir = getCacheDir();
			
			File fullScanFile = new File(taskDir, FULL_SCAN_FILE_NAME);
			// The three flags are recomputed from the marker files on every run, overwriting any
			// value set through the setters.
			doFullScan = fullScanFile.exists();
			
			File recreateDataFile = new File(taskDir, RECREATE_DATA_FILE_NAME);
			recreateData = recreateDataFile.exists();
			
			File checksumUpdateFile = new File(taskDir, CHECKSUM_UPDATE_FILE_NAME);
			checksumUpdate = checksumUpdateFile.exists();
			
			List<SyncLogsNodeConfiguration> nodes = config.getNodesConfig();
			
			RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();
			// each row holds the proxy accounts in a rotated order, so nodes start with different accounts
			 RemoteXplgAccount[][] accountsArrays = null;
			if (accounts != null && accounts.length > 0) {
				// Only the first min(n, 10) accounts are used, in a square table where entry
				// [r][j] holds accounts[(r - j) mod size]. With accounts a0, a1, a2 the rows are
				// [a0,a2,a1], [a1,a0,a2] and [a2,a1,a0].
				accountsArrays = new RemoteXplgAccount[Math.min(accounts.length, 10)][Math.min(accounts.length, 10)];
				for (int i = 0; i < accountsArrays.length; i++) {
					RemoteXplgAccount remoteXplgAccounts = accounts[i];
					
					for (int j = 0; j < accountsArrays.length; j++) {
						int index = (i + j) % accountsArrays.length;
						
						accountsArrays[index][j] = remoteXplgAccounts;
					}
				}
			}
			
			nodeRunners = new SyncLogsNodeRunner[nodes.size()];		
			for (int i = 0; i < nodes.size(); i++) {
				SyncLogsNodeConfiguration syncLogsNodeConfiguration = nodes.get(i);
				
				if (accountsArrays != null) {
					// Nodes wrap around the rows: with 3 rows, the node at index 3 gets row 0, as
					// index 0 does.
					syncLogsNodeConfiguration.setProxyRemoteAccounts(accountsArrays[i % accountsArrays.length]);
				}
				
				nodeRunners[i] = new SyncLogsNodeRunner();
				nodeRunners[i].setConfig(syncLogsNodeConfiguration);
				
				
				
				// Every runner shares the same cache directory, the one where the marker files
				// live.
				nodeRunners[i].setCacheDirectory(taskDir);
				nodeRunners[i].setJobId(getId());
				nodeRunners[i].setJobName(getName());
				nodeRunners[i].setRepositoryConfig(config.getRepositoryConfig());
				
				if (isDoFullScan()) {
					// full scan
					nodeRunners[i].setScanDefaultType(0);
				}
				
				if (isRecreateData()) {
					nodeRunners[i].setRecreateData(true);
				}
				
				if (isChecksumUpdate()) {
					nodeRunners[i].setChecksumUpdate(true);
				}

				// This only ever switches repository log scanning on, so the runner's own default
				// stays when the scan config is absent or has scanning off.
				if (logsRepositoryScanConfig != null && logsRepositoryScanConfig.isScanLogs()) {
					nodeRunners[i].setDisableScanRepositoryLogs(false);
				}
				
				// init() is called after every setter, so it sees the complete runner setup.
				nodeRunners[i].init();
			}
			
			// With no nodes nothing is dispatched and the marker files stay for the next run.
			if (nodeRunners.length > 0) {
				boolean result = executeRunners(nodeRunners);
				
				// Marker files are deleted only when dispatch reports success; in job mode that
				// means the job was added to the jobs manager, and on failure the forced modes
				// remain for the next run.
				if (result) {
					if (doFullScan) {
						try {
							//delete 'full scan' file
							FileUtil.deleteFile(fullScanFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + fullScanFile, e);
						}
					}
					
					if (recreateData) {
						try {
							//delete 'recreate data' file
							FileUtil.deleteFile(recreateDataFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + recreateDataFile, e);
						}
					}
					
					if (checksumUpdate) {
						try {
							//delete 'checksum update' file
							FileUtil.deleteFile(checksumUpdateFile);
						} catch (IOException e) {
							log.error("Failed to delete file " + checksumUpdateFile, e);
						}
					}
				}
			}
			
		}
	}
	
	
	
	protected boolean executeRunners(SyncLogsNodeRunner[] nodeRunners) {
		boolean result = false;
		if (runAsJob) {
			result = executeJobRunners(nodeRunners);
		}
		else {
			result = executeThreadsRunners(nodeRunners);
		}
		
		return result;
	}
	
	
	/**
	 * Passes the whole task to the builder, not the runners argument; returns true once the job is
	 * added, and any exception while building or adding gives false.
	 */
	protected boolean executeJobRunners(SyncLogsNodeRunner[] nodeRunners) {
		try {
			ZalmeRioLogSyncMultiJobBuilder builder = new ZalmeRioLogSyncMultiJobBuilder();
			builder.setSyncLogsTask(this);
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());;
			return true;
		} catch (Exception e) {
			log.error("Failed to add sync logs job task for " + getName(), e);
			return false;
		}
	}
	
	protected boolean executeThreadsRunners(SyncLogsNodeRunner[] nodeRunners) {
		threadsUtilization = createThreadsUtilization(nodeRunners);
		// Clears the status text before the run; the same status object is handed to the thread
		// pool.
		status.setCurrentStatus("");
		if (threadsUtilization != null) {
			// doFinal runs after run() returns; with no runners neither happens and the method
			// returns false.
			threadsUtilization.run();
			doFinal();
		}
		
		return threadsUtilization != null;
	}
	
	protected ThreadsUtilization createThreadsUtilization(SyncLogsNodeRunner[] nodeRunners) {
		// A non-positive configured limit falls back to 10, and the count is then capped at the
		// number of runners: limit 0 with 4 runners gives 4 threads, limit 8 with 20 runners gives
		// 8.
		int numberOfThreads = config.getMaxNumberOfThreadsToUse();
		if (numberOfThreads <= 0) {
			numberOfThreads = 10;
		}
		
		if (nodeRunners != null && nodeRunners.length > 0) {
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			for (SyncLogsNodeRunner nodeRunner : nodeRunners) {
				q.push(nodeRunner);
			}
			
			numberOfThreads = Math.min(numberOfThreads, nodeRunners.length);
			
			// Also stored in the field as a side effect, which stop() relies on.
			threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
			
			WizardScannerSorterConsumptionInfo sorterConsumptionInfo = new WizardScannerSorterConsumptionInfo();
			threadsUtilization.setInfo(sorterConsumptionInfo);
			
			threadsUtilization.setJobStatus(status);
			threadsUtilization.setDescription("sync logs node runners");
			
			return threadsUtilization;
		}
		
		return null;
	}
	
	
	public void doFinal() {
		// Needs config and nodeRunners set by executeScanFromConfigurationFile; without a checksum
		// config it does nothing.
		if (config.getCheckSumConfig() != null) {
			StringBuilder checksumErrorsBuffer = new StringBuilder();
			StringBuilder checksumErrorsLogBuffer = new StringBuilder();
			
			int count = 0;
			for (SyncLogsNodeRunner runner : nodeRunners) {
				ArrayList<String> errors = runner.getChecksumErrors();
				if (errors != null && !errors.isEmpty()) {
					
					// Blocks from different runners are separated by blank lines, with the host as
					// a heading when it is known; the host is HTML-encoded for the HTML body.
					if (!checksumErrorsBuffer.isEmpty()) {
						checksumErrorsBuffer.append("<br><br>");
						checksumErrorsLogBuffer.append("\n\n");
					}
					
					String host = runner.getHost();
					if (StringUtil.isNotEmpty(host)) {
						checksumErrorsBuffer.append("Host: ").append(WebUtil.doHTMLEncoding(host, true)).append("<br>");
						checksumErrorsLogBuffer.append(host).append("\n");
					}
					
					// count runs across all runners, so the cap is global: with a cap of 100 and
					// 150 errors, the first 100 go into the HTML body, all 150 go into the log
					// text, and the partial-list note is added.
					for (String error : errors) {
						if (count < checksumAlertMaxErrors) {
							checksumErrorsBuffer.append(error).append("<br>");
						}
						checksumErrorsLogBuffer.append(error).append("\n\n");
						
						count++;
					}
				}
			}
			
			if (count > checksumAlertMaxErrors) {
				checksumErrorsBuffer.append("<br><br>...Note that the above list is partial. Additional information can be found at ZalmeRio System Alerts log");
			}
			
			// An alert is considered only when some runner reported errors; shouldSendAlert, given
			// the per-task key, decides whether it is actually sent.
			if (!checksumErrorsBuffer.isEmpty()) {
				String key = "syncLogsChecksum_" + getId();
				String templateId = "SyncLogsChecksumErrorsTampleate";
				String policyId = "sync_logs_checksum";
				
				if (SystemAlertsManager.getInstance().shouldSendAlert(10, key, policyId)) {
					
					SystemAlert alert = new SystemAlert(10, key, policyId, templateId, 1, "CONFIGURATION", "Failed to validate logs synchronization in task " + getName() + ":\nErrors:\n" + checksumErrorsLogBuffer);
					
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("TASK_NAME", getName());
					extraData.put("NODE_NAME", "");
					
					// The HTML list goes into extra data behind a prefix string, while the
					// plain-text list goes into the alert message.
					extraData.put("CHECKSUM_ERRORS", "XPLG_HTML:" + checksumErrorsBuffer);
					
					String emails = config.getCheckSumConfig().getMailRecipients();
					// Recipients from the checksum config are added only when the string is
					// non-empty.
					if (StringUtil.isNotEmpty(emails)) {
						extraData.put("ALERT_EMAIL_ADDRESSES", emails);
					}
					
					alert.setExtraData(extraData);
					
					SystemAlertsManager.getInstance().addAlert(alert);
				}
				
			}
		}
	}
	
	@Override
	public String getType() {
		return TYPE_SYNC_LOGS;
	}

	public void addProcessInfo(UserContext context, JobStatus status, String desc) {
		// Each call registers a new entry under a fresh id and overwrites the field with it.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, getName(), desc, this, context, status, null, "Task", getId(), getName(), "");
		ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
	}

	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	public void stop() {
		if (threadsUtilization != null) {
			threadsUtilization.stop();
		}
	}

	public String getDisplayType() {
		return "LogSync";
	}
	
	public File getCacheDir() {
		
		return getCacheDir(getId());
	}
	
	/**
	 * Static so the directory can be found from an id alone: it sits under the configured root
	 * path at platform/tasks/<id>.
	 */
	public static File getCacheDir(String id) {
		
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + id);
	}
	
	public String getModelConverterClass() {
		return "zalmerio.flux.middleware.rest.resources.administration.DataSyncTasksHandler";
	}
	
	
}
