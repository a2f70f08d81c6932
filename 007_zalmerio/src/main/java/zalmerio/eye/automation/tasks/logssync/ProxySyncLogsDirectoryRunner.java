/*
 * Runs a logs-directory sync through a remote proxy node: it picks the first usable remote
 * account, sends a "create" (and, when root metadata already holds a files map, an "update")
 * message, then repeatedly asks the proxy for processed file results and merges them into the
 * shared result. preRun must be called before reading because it sizes reads and sets up the data
 * throughput limiter that run0 consults after each batch. With multiple readers, several pool
 * threads run run0 at the same time against the same connection and result, and threadsReadCount
 * tracks how many are still running so that run knows when to finish. run always marks the result
 * completed and closes the connection at the end.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.MetricRecorder;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.tasks.remote.SynLogsDirectoryProcessMessageProducerHandler;
import zalmerio.flux.tasks.remote.SyncLogsDirectoryMessageProducerHandler;

@Log4j
public class ProxySyncLogsDirectoryRunner extends SyncLogsDirectoryRunner {
	
	/**
	 * Read from configuration once per instance; run sets it to false when it starts extra reader
	 * threads.
	 */
	public boolean useThroughputCheck = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.useThroughputCheck", true);
	
	public final boolean debug = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.debug", false);

	/**
	 * Length of the throughput check window passed to the limiter; a value of zero or less
	 * disables all throughput limiting in preRun, and a request value of zero or more replaces it.
	 */
	public long throughputTimeCheck = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("tasks.logssync.throughputTimeCheck", 1000);

	/**
	 * Configured in megabytes and converted to bytes, so 10 MB becomes 10485760; zero means no
	 * per-host limit, and this takes priority over the global limit below.
	 */
	public long throughputDataReadPerHost = (long) (Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("tasks.logssync.throughputDataReadMBPerHost", 0) * 1048576);


	/**
	 * Global byte limit shared by all hosts under the key "Global"; used only when no per-host
	 * limit is set.
	 */
	public long throughputDataRead = (long) (Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("tasks.logssync.throughputDataReadMB", 0) * 1048576);

	protected boolean throughputDataReadAutoCalc = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.throughputDataReadAutoCalc", true);

	/**
	 * Divisor applied when the per-read size is derived from the limit and the connection count; 1
	 * leaves the size unchanged, larger values shrink it.
	 */
	protected double dataReadAutoCalcCompression = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsDouble("tasks.logssync.dataReadAutoCalcCompression", 1D);

	@Getter
	@Setter
	protected RemoteXplgAccount selectedRemoteAccount = null;
	@Getter
	@Setter
	protected RemoteXplgAccount[] remoteAccounts;
	@Getter
	@Setter
	protected ZalmeRioClientCommunication comm = null;
	@Getter
	@Setter
	protected boolean agent = false;

	/**
	 * Number of readers still running in multi-reader mode: the pool threads plus the calling
	 * thread; each run0 decrements it on exit.
	 */
	protected AtomicInteger threadsReadCount = new AtomicInteger(0);
	protected boolean useSerialInsert = false;
	@Getter
	@Setter
	protected String host = null;

	/**
	 * Null when no limit applies; otherwise may be an instance shared with other runners through
	 * DataThroughputLimitationMgr.
	 */
	protected DataThroughputLimitation dataLimitation = null;

	@Override
	public void stop() {
		// The local stop runs first, then a "stop" action is sent over the current connection; any
		// send failure is only logged.
		super.stop();
		try {
			if (comm != null) {
				SynclogsDiretoryRequest syncLogsRequest = new SynclogsDiretoryRequest();
				SyncLogsDirectoryMessageProducerHandler handler = new SyncLogsDirectoryMessageProducerHandler();
				handler.setAction("stop");
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Settles the reader mode and throughput limits. Example: a per-host limit of 10 MB is
	 * 10485760 bytes; with 4 connections per host and compression 1 the cap is 2621440, so a
	 * request dataRead of 5000000 drops to 2621440 and a larger block size is cut to the same
	 * value.
	 */
	protected void preRun() {
		if (request.isMultiReaders()) {
			int maxNumOfCollectionsForSync = request.getNumberOfReaders();
			if (maxNumOfCollectionsForSync == -1) {
				maxNumOfCollectionsForSync = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsInt("tasks.logssync.maxNumOfCollectionsForSync", 10);
			}
			// A reader count of zero or less, whether from the request or the configuration, turns
			// multi-reader mode off.
			if (maxNumOfCollectionsForSync <= 0) {
				request.setMultiReaders(false);
			}
		}

		if (request.getThroughputTimeCheck() >= 0) {
			throughputTimeCheck = request.getThroughputTimeCheck();
		}
		if (throughputTimeCheck > 0) {
			String host = getHost();
			long throughputData = 0;
			int maxConnection = -1;
			if (throughputDataReadPerHost > 0) {
				throughputData = throughputDataReadPerHost;
				// With auto-calc on, the byte limit is split across the HTTP pool's connections so
				// that no single read can use the whole window's budget.
				if (throughputDataReadAutoCalc) {
					maxConnection = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsInt("media.http.pool.connectionPerHost", -1);
				}
			} else if (throughputDataRead > 0) {
				throughputData = throughputDataRead;
				host = "Global";
				if (throughputDataReadAutoCalc) {
					maxConnection = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsInt("media.http.pool.connectionTotal", -1);
				}
			}
			// When no connection count is configured (-1), request sizes are left as they are.
			if (maxConnection > 0) {
				long maxReadData = (long)(throughputData / maxConnection / dataReadAutoCalcCompression);
				if (maxReadData > 0) {
					if (request.getDataRead() > maxReadData) {
	
						request.setDataRead(maxReadData);
						if (request.getDataBlocksSize() > maxReadData) {
							request.setDataBlocksSize((int) (maxReadData));
						}
					}
				}
			}

			// With a host key, the limiter is shared: an existing one gets its maximum updated to
			// this runner's value, and otherwise a new one is registered. The instance returned by
			// the manager is kept, so concurrent runners end up with the same object.
			if (throughputData > 0 && StringUtil.isNotEmpty(host)) {
				DataThroughputLimitationMgr mgr = DataThroughputLimitationMgr.getInstance();
				dataLimitation = mgr.getHostDataThroughputLimitation(host);
				if (dataLimitation != null && throughputData != dataLimitation.getMaxDataSize()) {
					dataLimitation.setMaxDataSize(throughputData);
				}

				if (dataLimitation == null) {
					dataLimitation = new DataThroughputLimitation();
					dataLimitation.setThroughputTimeCheck(throughputTimeCheck);
					dataLimitation.setMaxDataSize(throughputData);
					dataLimitation = mgr.addDataThroughputLimitation(host, dataLimitation);
				}
			} else { // do same local
				if (request.getDataRead() > 0) {
					dataLimitation = new DataThroughputLimitation();
					dataLimitation.setThroughputTimeCheck(throughputTimeCheck);
					dataLimitation.setMaxDataSize(request.getDataRead());

				}
			}
		}
	}

	@Override
	public void run() {
		// Reset on each run, because run0 and readSyncRemoteDirectory change their end-of-data
		// handling on this flag.
		useSerialInsert = false;
		String syncDirectory = config.getSyncDirectory();
		try {
			
			long start = System.currentTimeMillis();
			preRun();
			if (startSyncRemoteDirectory()) {
				// Metrics are created only after the connection succeeds, so createMetricBuilder
				// can include the selected remote account.
				metrics = createMetric();

				if (request.isMultiReaders()) {
					int maxNumOfCollectionsForSync = request.getNumberOfReaders();
					if (maxNumOfCollectionsForSync == -1) {
						maxNumOfCollectionsForSync = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsInt("tasks.logssync.maxNumOfCollectionsForSync", 10);
					}
					if (maxNumOfCollectionsForSync > 0) {
						useSerialInsert = true;
						useThroughputCheck = false;
						// Extra slot for the calling thread, which also runs run0 below; with 3
						// readers the count starts at 4 and reaches 0 only after all four have
						// exited.
						threadsReadCount.set(maxNumOfCollectionsForSync + 1);

						for (int i = 0; i < maxNumOfCollectionsForSync; i++) {
							Configuration.generalCacheThreadPool.submit(this::run0);
						}
					}
				}

				run0();
				if (useSerialInsert) {
					long waitForThreadsSleep = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("tasks.logssync.waitForThreadsSleep", 50);
					long waitForThreads = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("tasks.logssync.waitForThreads", 3600000);
					
					long s = System.currentTimeMillis();
					// Polls until every reader has exited, the result is completed, or
					// waitForThreads milliseconds have passed; zero or less waits without a time
					// limit.
					while (threadsReadCount.get() > 0) {
						if(result.isCompleted()) {
							break; 
						}
						Thread.sleep(waitForThreadsSleep);
						if (waitForThreads > 0) {
							if(System.currentTimeMillis() - s > waitForThreads) {
								break;
							}
						}
					}
				}
			}
			if(debug && log.isDebugEnabled()) {
				log.debug("proxy sync completed in "+ (System.currentTimeMillis() - start));
			}
		} catch (Throwable e) { 
			log.error("Failed to sync remote logs directory " + syncDirectory, e);
			result.setError("Failed to sync remote logs directory " + syncDirectory);
		} finally {
			if(debug && log.isDebugEnabled()) {
				log.debug("proxy sync set completed by finally");
			}
			result.setCompleted(true);
			close();
		}
	}

	/**
	 * Read loop run by each reader thread. Each call fetches one batch from the proxy, charges its
	 * bytes to the limiter, and sleeps as long as the limiter requests, until the result is
	 * completed, the task is cancelled, or the read reports -1.
	 */
	protected void run0() {

		try {

			Map<String, String> attributes = null;
			// Attributes stay null when metrics are disabled, and readSyncRemoteDirectory accepts
			// null.
			if (MetricRecorder.isMetricEnabled()) {
				attributes = new HashMap<>();
				attributes.put("process.thread", Thread.currentThread().getName());
				String sessionId = comm != null ? comm.getSessionId() : null;
				if (sessionId != null) {
					attributes.put("message.session.id", sessionId);
				}

			}

			long startTime = System.currentTimeMillis();
			long totalTime = 0;
			long totalWaitTime = 0;
			long totalRead = 0;

			while (!result.isCompleted() && !isCancel()) {
				long readTime = System.currentTimeMillis();
				long s = readSyncRemoteDirectory(attributes);
				if(s > 0) {
					totalRead += s;
				}
				totalTime += System.currentTimeMillis() - readTime;
				// -1 comes back only in multi-reader mode when no response arrived, and it stops
				// only this reader; the others continue.
				if (s == -1) {
					break;
				}
				if (dataLimitation != null && s > 0) {
					dataLimitation.increaseSize(s);
				}

				// The limiter is checked only while work remains, so no sleep follows the final
				// batch.
				if (!result.isCompleted() && dataLimitation != null) {
					long timeToWait = dataLimitation.checkForRunning();
					if (timeToWait > 0) {
						try {
							long waitTime = System.currentTimeMillis();
							Thread.sleep(timeToWait);
							totalWaitTime += System.currentTimeMillis() - waitTime;
						} catch (InterruptedException e) {
							// The finally block still runs on interrupt, so the reader is still
							// counted as finished.
							return;
						}
					}
				}
			}
			if (MetricRecorder.isMetricEnabled()) {
				Map<String, String> att = new HashMap<>(attributes);
				att.put("process.summary", String.valueOf(true));
				metrics.metricInfo("process.time", startTime, System.currentTimeMillis() - startTime, att);
				metrics.metricInfo("process.wait.time", startTime, totalWaitTime, att);
				metrics.metricInfo("system.network.bytes.read", startTime, totalRead, att);

			}
		} finally {
			// The last reader to exit marks the result completed, which also ends the wait loop in
			// run.
			if (useSerialInsert) {
				int count = threadsReadCount.decrementAndGet();
				if (count <= 0 && !result.isCompleted()) {
					if(debug && log.isDebugEnabled()) {
						log.debug("proxy sync set complete result true after all");
					}
					result.setCompleted(true);
				}
			}
		}
	}

	/**
	 * Opens the connection and asks the proxy to create the sync job. When rootMeta already has a
	 * files map, it is not sent with "create" but in a second "update" message. The result is true
	 * only if every message sent succeeds; otherwise false, with an error set on the result.
	 */
	protected boolean startSyncRemoteDirectory() {

		SyncLogsDirectoryMessageProducerHandler handler = new SyncLogsDirectoryMessageProducerHandler();
		handler.setAction("create");

		SynclogsDiretoryRequest syncLogsRequest = new SynclogsDiretoryRequest();
		syncLogsRequest.setConfig(config);
		syncLogsRequest.setDataRead(request.getDataRead());
		syncLogsRequest.setMetaBlockSize(request.getMetaBlockSize());
		syncLogsRequest.setChecksumConfig(request.getChecksumConfig());
		syncLogsRequest.setRemoteAccountId(request.getRemoteAccountId());
		syncLogsRequest.setRemoteAccountName(request.getRemoteAccountName());
		syncLogsRequest.setMaxQueueSize(request.getMaxQueueSize());
		syncLogsRequest.setDataBlocksSize(request.getDataBlocksSize());
		syncLogsRequest.setMultiReaders(request.isMultiReaders());

		// For a first sync, rootMeta travels inside the create request itself.
		boolean doUpdate = rootMeta.getFilesMap() != null;
		if (!doUpdate) {
			syncLogsRequest.setRootMeta(rootMeta);
		}

		handler.setSyncLogsRequest(syncLogsRequest);

		comm = startCommunication(remoteAccounts);
		if (comm != null) {
			try {

				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);
				long timestamp = handler.getRemoteCacheTimestamp();
				if (handler.hasError()) {
					log.error("Failed to startSyncRemoteDirectory due to create message issue " + handler.getError()+ " , "
							+ config.getSyncDirectory(), handler.getCause());
					result.setError("Proxy-side failures during job messaging " + handler.getError());
					return false;
				}
				if (doUpdate) {
					syncLogsRequest = new SynclogsDiretoryRequest();
					handler = new SyncLogsDirectoryMessageProducerHandler();
					handler.setAction("update");
					syncLogsRequest.setRootMeta(rootMeta);
					handler.setSyncLogsRequest(syncLogsRequest);

					executer = comm.createZalmeRioMessageExecuter();
					executer.sendMessage(handler);
					timestamp = handler.getRemoteCacheTimestamp();
					if (handler.hasError()) {
						log.error("Failed to startSyncRemoteDirectory due to update message issue " + handler.getError()+ " , "
								+ config.getSyncDirectory(), handler.getCause());
						result.setError("Proxy-side failures during job messaging " + handler.getError());
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				log.error("Failed to startSyncRemoteDirectory for directory " + config.getSyncDirectory(), e);
				result.setError("Failed to start remote log sync for directory  "
						+ config.getSyncDirectory() + " ,cause: " + (e.getMessage() == null ? "" : e.getMessage()));
			}
		}
		return false;
	}

	/**
	 * Tries the accounts in order and stops at the first one that connects, remembering it as
	 * selectedRemoteAccount. Accounts whose node is missing, disabled, or blocked by health limits
	 * are skipped, and only the last account's failure is logged as an error. A missing or
	 * disabled node in the last position returns null at once.
	 */
	public ZalmeRioClientCommunication startCommunication(RemoteXplgAccount[] remoteAccounts) {
		ZalmeRioClientCommunication comm = null;
		XplgNode node = null;
		if (remoteAccounts != null && remoteAccounts.length > 0) {
			for (int i = 0; i < remoteAccounts.length && comm == null; i++) {
				RemoteXplgAccount remoteAccount = remoteAccounts[i];
				CloudMgr dmg = SiteManagment.getInstance().getCloudMgr();
				node = dmg.getNodeById(remoteAccount.getId());
				if (node != null && node.isEnabled()) {
					try {
						// The health check is consulted before connecting; a null hostInfo is
						// treated as allowed.
						SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(node.getHost(),
								4, node.getId(), node.getPort());
						if (hostInfo != null && !hostInfo.canBeRun()) {
							if (i == remoteAccounts.length - 1) {
								log.error("Hosts cannot be run for " + getDirectoryRunnerKey() + " with host "
										+ node.getHost() + " , Failed to startSyncRemoteDirectory for directory "
										+ config.getSyncDirectory());
								result.setError("Hosts cannot be run for " + getDirectoryRunnerKey() + " with host "
										+ node.getHost() + " , Blocked by node health limits ");

							}
							continue;
						}
						comm = node.createZalmeRioPoolClientCommunication(isAgent());

						if (comm != null) {
							comm.connect();
							if (log.isInfoEnabled()) {
								log.info(getDirectoryRunnerKey() + " connect to " + node.getName());
							}
						}
					} catch (Exception e) {
						if (i == remoteAccounts.length - 1) {
							log.error("Failed to startSyncRemoteDirectory for directory " + config.getSyncDirectory(),
									e);
						}
						// The cause's message is preferred when it has one, since it usually says
						// more than the wrapper's message.
						String msg = e.getMessage();
						if (e.getCause() != null) {
							if (e.getCause().getMessage() != null) {
								msg = e.getCause().getMessage();
							}
						}
						result.setError(msg);
						comm = null;
					}
					if (comm != null) {
						selectedRemoteAccount = remoteAccount;
					}
				} else {
					if (i == remoteAccounts.length - 1) {
						log.error("Invalid account " + remoteAccount.getAccountName() + ": "
								+ "failed start sync remote directory " + config.getSyncDirectory());
						result.setError("Failed start sync process for directory " + config.getSyncDirectory()
								+ " , Reference to a disabled/missing remote account " + remoteAccount.getAccountName());
						return null;
					}
				}
			}
		} else {
			log.error("No remote account while startSyncRemoteDirectory for directory " + config.getSyncDirectory());
			result.setError("No remote account while start log sync for directory " + config.getSyncDirectory());
		}
		return comm;
	}
	
	/**
	 * Fetches one batch of processed files and returns its total byte size. A handler error ends
	 * the sync by marking the result completed. When no response arrives, the finally block takes
	 * over: in multi-reader mode it returns -1, which overrides any other return; otherwise it
	 * marks the result completed and returns the size so far, which is 0.
	 */
	protected long readSyncRemoteDirectory(Map<String, String> attributes) {

		SynLogsDirectoryProcessMessageProducerHandler handler = new SynLogsDirectoryProcessMessageProducerHandler();
		SyncLogsRunnerResultResponse response = null;
		long size = 0;
		try {
			ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
			long startTime = System.currentTimeMillis();
			executer.sendMessage(handler);
			if (MetricRecorder.isMetricEnabled()) {
				metrics.metricInfo("system.network.read.cpu.time", startTime,
						System.currentTimeMillis() - startTime, attributes);
			}
			if (handler.hasError()) {
				result.addError(handler.getError());
				if(debug && log.isDebugEnabled()) {
					log.error("proxy sync completeted by error "+result.getError());
				}
				result.setCompleted(true);
				return size;
			}
			response = handler.getSynLogsResponse();
			if (response != null) {
				List<SyncLogsFileResult> list = response.getResultsList();
				if (list != null) {
					for (SyncLogsFileResult syncLogsFileResult : list) {

						// Each file result is merged into the shared result, which all reader
						// threads update at the same time.
						result.addFileResult(syncLogsFileResult, true);
						long s = SyncLogsDirectoryRunnerResult.getResultSize(syncLogsFileResult);
						size += s;
						if (MetricRecorder.isMetricEnabled()) {
							Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(syncLogsFileResult);
							if (attributes != null) {
								att.putAll(attributes);
							}
							metrics.metricEvent("event.data-sync.file", "Network File Event", att);
							metrics.metricInfo("system.network.bytes.read", startTime,
									s, att);
						}
					}
				}

				String err = response.getError();
				if (err != null && !err.isEmpty()) {
					result.addError(err);
				}
				// Only the proxy's completion flag, together with its completed serial id, ends a
				// normal sync.
				if (response.isComplete()) {
					long completedSerialId = response.getCompletedSerialId();
					result.setCompleted(true, completedSerialId);
				}
			}

		} catch (Exception e) {
			log.error("Fail to read sync from remote directory " + config.getSyncDirectory(), e);
			result.addError("Failed to sync from remote directory " + config.getSyncDirectory() + ", cause: "
					+ (e.getMessage() == null ? "" : e.getMessage()));
		} finally {
			if (response == null) {
				if (useSerialInsert) {
					return -1;
				}
				if(debug && log.isDebugEnabled()) {
					log.debug("proxy sync completed by not use serial insert");
				}
				result.setCompleted(true);
			}
		}
		return size;
	}

	/**
	 * Close failures are ignored so that the finally block in run cannot throw.
	 */
	public void close() {
		if (comm != null) {
			try {
				comm.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Tags the sync metrics with the remote account that startCommunication actually connected to,
	 * when there is one.
	 */
	@Override
	protected SyncLogsMetric.SyncLogsMetricBuilder createMetricBuilder() {
		SyncLogsMetric.SyncLogsMetricBuilder result = super.createMetricBuilder();
		if (selectedRemoteAccount != null) {
			result.remoteAccId(selectedRemoteAccount.getId())
					.remoteAccName(selectedRemoteAccount.getAccountName());
		}
		return result;
	}
}
