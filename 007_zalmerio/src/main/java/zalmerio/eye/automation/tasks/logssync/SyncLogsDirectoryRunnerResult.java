/*
 * A bounded, thread-safe queue of file-sync results between producer threads, which call
 * addFileResult, and a reader, which calls readResults. The monitor of resultsList guards the
 * list, its estimated byte size, the error text and the completed flag, and wait/notifyAll on it
 * links both sides. Producers block while the estimated size exceeds maxSize. In serial mode each
 * producer also waits until the previous serial id has been appended, so results enter in order. A
 * run ends through setCompleted or a timeout, and a canceled run is reported with completed serial
 * id -2.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

@Log4j
public class SyncLogsDirectoryRunnerResult implements Serializable {

	private static final long serialVersionUID = -6729895722010363992L;

	/**
	 * When true, results are numbered and addFileResult can append them strictly in serial order.
	 */
	@Getter @Setter protected boolean isSerialInsertEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.useSerialInsert", false);
	/**
	 * Total milliseconds a producer waits for its predecessor without the counter moving before it
	 * ends the whole run; the clock restarts whenever the counter changes.
	 */
	protected long maxTimeToBlockBeforeInserting = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maxTimeToBlockBeforeInserting", 60000);
	/**
	 * Length in milliseconds of each single wait slice inside the serial-order loop.
	 */
	protected long timeToBlockBeforeInserting = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.timeToBlockBeforeInserting", 50);

	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", false);

	/**
	 * When false, type 4 results skip serial numbering and ordering.
	 */
	@Getter @Setter protected boolean addDeletedToQueue = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.addDeletedToQueue", true);

	@Getter protected String error = null;
	/**
	 * Byte budget for the queue; 0 or less disables producer blocking, and size is the sum of
	 * getResultSize over queued results.
	 */
	@Getter @Setter protected long maxSize = 0;
	protected long size = 0;
	/**
	 * Zero or negative means producers wait for space with no limit; a positive value cancels the
	 * run when one wait lasts that long.
	 */
	@Getter @Setter protected long maxWaitTime = -1;
	@Getter @Setter protected HashSet<String> usingFiles = new HashSet<String>();

	protected final LinkedList<SyncLogsFileResult> resultsList = new LinkedList<SyncLogsFileResult>();
	@Getter protected boolean completed = false;
	@Getter protected boolean canceled = false;
	/**
	 * Starts at 1; advanced by id assignment and by the serial-insert compare-and-set, and
	 * reported as the completed serial id.
	 */
	protected AtomicLong currResultSerialId = new AtomicLong(1);


	public void setError(String error) {
		synchronized (resultsList) {
			this.error = error;
		}
	}

	/**
	 * Joins errors with newlines, so errors "a" then "b" read "a\nb" until readResults hands them
	 * over.
	 */
	public void addError(String err) {
		synchronized (resultsList) {
			if (StringUtil.isEmpty(error)) {
				error = err;
			} else {
				error += "\n" + err;
			}
		}
	}

	// rough estimate of the memory a result occupies in the queue
	public static long getResultSize(SyncLogsFileResult fileResult) {
		long result = 50;
		if (fileResult.getFileMeta() != null) {
			result += 100;
			if (fileResult.getFileMeta().getBlocks() != null) {
				result += 500;
			}
		}
		if (fileResult.getData() != null) {
			result += fileResult.getData().length;
		}


		return result;
	}

	/**
	 * Null results and results arriving after completion are dropped silently; useSerialInsert
	 * only has effect when isSerialInsertEnabled is true.
	 */
	public void addFileResult(SyncLogsFileResult fileResult, boolean useSerialInsert) throws TimeoutException {
		if (fileResult == null) {
			return;
		}
		if (isCompleted()) {
			return ;
		}

		boolean ignoreSerial = false;

		if (( ! addDeletedToQueue) && fileResult.getType() == 4) {// deleted type is queued without serial ordering
			if (debug && log.isDebugEnabled()) {
				log.debug("queue add deleted type to queue and change useSerialInsert to false");
			}
			useSerialInsert = false;
			ignoreSerial = true;
		}

		synchronized (resultsList) {
			// Only results without a real id (1 or less) get a fresh one, and deleted entries that
			// bypass ordering keep theirs.
			if (isSerialInsertEnabled && fileResult.getSerialId() <= 1 && ( ! ignoreSerial)) {
				fileResult.setSerialId(currResultSerialId.incrementAndGet());
				if (debug && log.isDebugEnabled()) {
					log.debug("queue insert id = " + currResultSerialId.get());
				}
			}
			// Back-pressure loop, woken by readResults after it drains items; an interrupted wait
			// returns without queuing the result.
			while (maxSize > 0 && size > maxSize) {
				final long start = System.currentTimeMillis();
				try {
					if (maxWaitTime > 0) {
						resultsList.wait(maxWaitTime);
					} else {
						resultsList.wait();
					}
				} catch (Exception e) {
					if (debug && log.isDebugEnabled()) {
						log.error("queue return reading thread by interrupting waiting , isSerialInsertEnabled=" + isSerialInsertEnabled);
					}
					return;
				}
				final long diff = System.currentTimeMillis() - start;
				// With maxWaitTime 5000, a wait lasting at least 5000 ms means no reader freed
				// space, so the run is canceled, the queue emptied and the producer gets a
				// TimeoutException.
				if (maxWaitTime > 0 && diff >= maxWaitTime) {
					setError("LogSync Timeout exception cancel operation");
					canceled = true;
					if (debug && log.isDebugEnabled()) {
						log.debug("queue max wait time for reading " + diff);
					}
					this.setCompleted(true);
					resultsList.clear();
					throw new TimeoutException("LogSync Timeout for reading files - time:" + diff);
				}
			}

			if (isSerialInsertEnabled && useSerialInsert) { //Serial insert to queue
				// wait until the previous serial id was inserted
				final long nextSerialId = fileResult.getSerialId() - 1;
				long start = System.currentTimeMillis();
				long last = currResultSerialId.get();
				while ( ! currResultSerialId.compareAndSet(nextSerialId, nextSerialId + 1)) {
					if (this.isCompleted()) {
						break;
					}
					try {
						// With the defaults, this polls in 50 ms slices for up to 60000 ms without
						// progress, then marks the run completed.
						final boolean shouldWait = (System.currentTimeMillis() - start) < maxTimeToBlockBeforeInserting;
						if (shouldWait) {
							resultsList.wait(timeToBlockBeforeInserting);
							final long curr = currResultSerialId.get();
							if (last != curr) {
								if (debug && log.isDebugEnabled()) {
									log.debug("queue start from " + curr + " , last " + last + " , nextSerialId " + nextSerialId);
								}
								start = System.currentTimeMillis();
								last = curr;
							}
						} else {
							if (debug && log.isDebugEnabled()) {
								log.debug("queue completed on time wait " + (System.currentTimeMillis() - start) + " - " + maxTimeToBlockBeforeInserting + " , currResultSerialId " + currResultSerialId.get() + " , nextSerialId " + nextSerialId);
							}
							this.setCompleted(true);
							break;
						}
					} catch (Exception e) {
						// Wait failures are swallowed and the loop retries the compare-and-set.
						if (debug && log.isDebugEnabled()) {
							log.error("queue failed on waiting for adding result", e);
						}
					}
				}
				// Completion, whether by another thread or by the timeout above, drops this result
				// instead of appending it.
				if (this.isCompleted()) {
					return;
				}
			}

			resultsList.addLast(fileResult);
			size += getResultSize(fileResult);
			if (debug && log.isDebugEnabled()) {
				log.debug("queue serial: " + fileResult.getSerialId() + " isComplete = " + isCompleted() + " , type=" + fileResult.getType() + " , size = " + size +" , results size = " + resultsList.size());
			}
			// Wakes readers blocked on an empty queue and producers waiting for their serial turn.
			resultsList.notifyAll();
		}
	}


	/**
	 * maxSize -1 drains everything and wait is the longest block on an empty queue; reuse lets the
	 * caller recycle a response object.
	 */
	public SyncLogsRunnerResultResponse readResults(long maxSize, long wait, SyncLogsRunnerResultResponse reuse) {
		synchronized (resultsList) {

			final SyncLogsRunnerResultResponse response = reuse == null ? new SyncLogsRunnerResultResponse() : reuse;

			final ArrayList<SyncLogsFileResult> list = new ArrayList<SyncLogsFileResult>();

			// This early branch reports completion but leaves any pending error for a later call.
			if (resultsList.isEmpty() && this.isCompleted()) { //already completed
				response.setComplete(true);
				if (this.isCanceled()) {
					response.setCompletedSerialId(-2L); // marks a canceled run
				} else {
					response.setCompletedSerialId(currResultSerialId.get());
				}
				if (debug && log.isDebugEnabled()) {
					log.debug("queue read results returning with no data and completed " + " , serialId=" + response.getCompletedSerialId());
				}
				return response;
			}

			// Waits once; a notifyAll from addFileResult or setCompleted, or the timeout, ends it.
			if (resultsList.isEmpty()) {//wait until notifyAll called or timeout
				try {
					resultsList.wait(wait);
				} catch (Exception e) {
					if (debug && log.isDebugEnabled()) {
						log.error("queue failed on waiting for reading results and wait for " + wait, e);
					}
					return response;
				}
			}

			if (resultsList.size() == 0 && this.isCompleted()) {
				response.setComplete(true);
				if (this.isCanceled()) {
					response.setCompletedSerialId(-2L); // marks a canceled run
				} else {
					response.setCompletedSerialId(currResultSerialId.get());
				}
				// Each error text is delivered once and then reset to empty.
				if (StringUtil.isNotEmpty(error)) {
					response.setError(error);
					error = "";
				}
				if (debug && log.isDebugEnabled()) {
					log.debug("queue read results returning with no data and completed " + " , serialId=" + response.getCompletedSerialId());
				}
				return response; //already completed
			}

			Iterator<SyncLogsFileResult> iter = resultsList.iterator();
			long currSize = 0;
			// The budget is checked before each item, so the batch can overshoot: with maxSize
			// 1000 and 600-byte items two are returned (1200); maxSize 0 returns none.
			while(iter.hasNext() && (currSize < maxSize || maxSize == -1)) {
				final SyncLogsFileResult r = iter.next();
				final long l = getResultSize(r);
				currSize += l;
				size -= l;
				iter.remove(); //each fetch we remove the results
				list.add(r);
			}

			response.setResultsList(list);
			// Completion is reported only once the flag is set and nothing is left to read.
			final boolean isComplete = this.isCompleted() && resultsList.isEmpty();
			response.setComplete(isComplete);
			if (isComplete) {
				response.setCompletedSerialId(currResultSerialId.get());
			}

			if (StringUtil.isNotEmpty(error)) {
				response.setError(error);
				error = "";
			}
			if (debug && log.isDebugEnabled()) {
				log.debug("read results returning with size " + currSize
						+ " , serialId=" + response.getCompletedSerialId()
						+ " , error = " + error
						+ " , results size = " + resultsList.size()
						+ " , list size = " + list.size());
			}
			// Frees producers blocked on the size budget.
			resultsList.notifyAll();
			return response;
		}
	}

	public void setCompleted(boolean completed) {
		synchronized (resultsList) {
			this.completed = completed;
			if (debug && log.isDebugEnabled()) {
				log.debug("queue completed simple current: " + currResultSerialId.get() + " , isSerialInsertEnabled = " + isSerialInsertEnabled);
			}
			resultsList.notifyAll();
		}
	}

	/**
	 * In serial mode completion is accepted only if the counter equals completedSerialId; with
	 * counter 9 and id 10 the flag stays false. An id of -2 bypasses the check.
	 */
	public void setCompleted(boolean completed, long completedSerialId) {
		synchronized (resultsList) {
			boolean tmp = completed;
			if (completed && isSerialInsertEnabled && completedSerialId != -2L) {
				tmp = currResultSerialId.compareAndSet(completedSerialId, completedSerialId); // equality check, the value stays unchanged
			}
			this.completed = tmp;
			if (debug && log.isDebugEnabled()) {
				log.debug("completed check current: " + currResultSerialId.get() + " , check with " + completedSerialId + " isComplete = " + completed + " , tmp completed = " + tmp);
			}
			resultsList.notifyAll();
		}
	}

	/**
	 * Sets the flag without the monitor and without notifying waiters; readResults reports -2 only
	 * when completed is also set.
	 */
	public void setCanceled(boolean canceled) {
		if (debug && log.isDebugEnabled()) {
			log.debug("queue canceled " + canceled);
		}
		this.canceled = canceled;
	}

	public void addUsedFile(String path) {
		usingFiles.add(path);
	}

	public void dispose() {
		try {
			if (debug && log.isDebugEnabled()) {
				log.debug("queue dispose");
			}
			usingFiles.clear();
			resultsList.clear();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
	}
}
