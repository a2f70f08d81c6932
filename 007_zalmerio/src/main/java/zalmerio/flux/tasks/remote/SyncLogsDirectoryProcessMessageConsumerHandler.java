/*
 * Serves a message by taking the sync-logs runner saved in the message's session and reading its
 * pending results within a configured timeout. The response is then sent back as the reply data.
 * If metrics are on, it records how long the read took and how many bytes it returned. Once a
 * response reports completion, non-proxy runners get extra removal results for metas of files no
 * longer in use, and the runner is removed from the session and disposed. Any throwable sets an
 * error reply and does the same removal and disposal.
 */
package zalmerio.flux.tasks.remote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.ProxySyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunnerResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsMetric;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRootDiretoryMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRunnerResultResponse;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.util.MetricRecorder;

@Deprecated
public class SyncLogsDirectoryProcessMessageConsumerHandler extends ZalmerioMessageConsumerHandler {


	/**
	 * Defaults to true when the property is absent, and gates debug logging along with the
	 * logger's own level.
	 */
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug",
	      true);

	
	public void messageArrived(ZalmeRioMessage message) {

		// Declared outside the try so the catch block can still dispose it.
		SyncLogsDirectoryRunner runner = null;
		try {

			getUser(message);
			runner = getSyncLogsRunner(message);
			// With no runner the error reply is set and the session is left untouched.
			if (runner == null) {
				log.error("Failed to get sync log runner process in process");
				responseMessage.setError("Failed to get sync log runner process in process");
				return;
			}
			SyncLogsDirectoryRunnerResult syncLogsResult = runner.getResult();
			// The request is required because its getDataRead value is passed to readResults.
			if (syncLogsResult == null || runner.getRequest() == null) {
				log.error("Failed to get sync log runnerresult process in process");
				responseMessage.setError("Failed to get sync log runner result process in process");
				return;
			}

			// Both keys default to 60000; serial-insert mode just switches to its own key.
			long timeout = Configuration.getInstance().getPropertiesManager()
			      .getPropertyAsLong("tasks.logssync.readResults.timeout", 60000l);
			if (syncLogsResult.isSerialInsertEnabled())
				timeout = Configuration.getInstance().getPropertiesManager()
				      .getPropertyAsLong("tasks.logssync.readResults.serial.timeout", 60000l);
			
			// Taken just before readResults so the recorded duration covers only the read.
			long startTime = System.currentTimeMillis();
			SyncLogsRunnerResultResponse syncLogsResponse = syncLogsResult.readResults(runner.getRequest().getDataRead(), timeout, null);
			
			if(MetricRecorder.isMetricEnabled()) {
				SyncLogsMetric metrics = runner.getMetrics();
				if(metrics != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("message.session.id", message.getSessionId());
					
				
					metrics.metricInfo("system.network.write.cpu.time", startTime, System.currentTimeMillis() - startTime, map);
					
					// Sums getResultSize over each file result; a null response or list leaves it
					// 0, which is still recorded.
					long bytesWrite = 0;
					if (syncLogsResponse != null) {
						List<SyncLogsFileResult> resultsList = syncLogsResponse.getResultsList();
						if (resultsList != null) {
							for (SyncLogsFileResult syncLogsFileResult : resultsList) {
								bytesWrite += SyncLogsDirectoryRunnerResult.getResultSize(syncLogsFileResult);
							}
						}
					}	
					metrics.metricInfo("system.network.bytes.write", startTime, bytesWrite, map);
				}
			}

			if (syncLogsResponse != null) {
				
				if (syncLogsResponse.isComplete()) {

					// Meta cleanup is skipped for canceled runs and when deleted files go to the
					// queue instead.
					if (!syncLogsResult.isCanceled() && !syncLogsResult.isAddDeletedToQueue()) {
						HashSet<String> set = syncLogsResult.getUsingFiles();
						SyncLogsRootDiretoryMeta meta = runner.getRootMeta();
						if (meta != null && !((runner instanceof ProxySyncLogsDirectoryRunner))) {
							HashMap<String, SyncLogsFileMeta> filesMap = meta.getFilesMap();
							if (filesMap != null) {
								// Keys are scanned only when the meta count differs from the count
								// of files in use.
								if (filesMap.size() != set.size()) {
									Set<String> mapKeySet = filesMap.keySet();
									for (String key : mapKeySet) {
										SyncLogsFileMeta m = filesMap.get(key);
										// Each non-null meta whose key is not in the in-use set
										// yields one removal result appended to the response.
										if (m != null && set.contains(key) == false) {
											SyncLogsFileResult fileResult = new SyncLogsFileResult();
											// result type 4: remove the file's meta
											fileResult.setType(4);
											fileResult.setFileMeta(m);
											syncLogsResponse.addSyncLogsFileResult(fileResult);
											if (debug && log.isDebugEnabled()) {
												log.debug("Remove meta for file "+key);
											}
										}
									}
								}
							}
						}
					}

					// Only a complete response frees the runner; otherwise it stays in the session
					// so a later message can keep reading.
					removeSessionObject(message, "syncLogsRunner");
					runner.dispose();

				}
				// Sent whether or not the response is complete.
				responseMessage.setData(syncLogsResponse);
			}

			if (debug && log.isDebugEnabled()) {

				if (syncLogsResponse != null) {
					List<SyncLogsFileResult> list = syncLogsResponse.getResultsList();
					log.debug("SyncLogsDirectoryProcessMessageConsumerHandler" + " " + syncLogsResponse.isComplete()
					      + " , " + syncLogsResponse.getError() + " , " + (list == null ? 0 : list.size()) + " , "
					      + syncLogsResult.isCompleted());
				} else {
					log.debug("SyncLogsDirectoryProcessMessageConsumerHandler" + " no response" + " -  " + ", "
					      + syncLogsResult.isCompleted());
				}
			}

		} catch (Throwable e) {
			// Catching Throwable means failed casts or null sets also end here and release the
			// runner.
			log.error("Failed to sync logs directory process ", e);
			responseMessage.setError("Failed to sync logs process", e);
			removeSessionObject(message, "syncLogsRunner");
			
			if (runner != null)
				runner.dispose();

		}

	}

	protected SyncLogsDirectoryRunner getSyncLogsRunner(ZalmeRioMessage message) {
		// A stored object of another type makes the cast throw, which messageArrived catches.
		return (SyncLogsDirectoryRunner) getSessionObject(message, "syncLogsRunner");
	}

}
