/*
 * Forms the base of job executers: initTask stores the request and creates a fresh JobStatus, init
 * marks the executer ready, and execute, stop and dispose are left to subclasses, with suspend and
 * resume as empty hooks. Helpers walk from the request to its job and details with a null check at
 * each step, validate the target host, and run an optional external runner that subclasses create
 * lazily. The inner status handler reads the runner status, and the inner process class registers
 * itself with the system manager singleton so it can be listed and stopped from there.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.util.StringUtil;

public abstract class ZalmeRioQueueJobExecuter {

 	protected Logger log = Logger.getLogger(getClass());
 	
 	/**
 	 * One shared response instance with code 1, returned by every call to init that a subclass
 	 * does not override.
 	 */
 	public static ZalmeRioJobTaskResponse SUCCESS_RESPONSE = new ZalmeRioJobTaskResponse(1);
 	
 	protected  ZalmeRioJobTaskRequest req = null;
 	
 	protected JobStatus status = null;
 	
 	protected  ZalmeRioQueueJobExecuterExternalRunner externalRunner = null;
	
	protected boolean initiliazed = false;

	/**
	 * Replaces any previous status with a new JobStatus, so position and state from an earlier
	 * request are not carried over.
	 */
	public void initTask(ZalmeRioJobTaskRequest req)throws Exception{
		this.setReq(req);
		status = new JobStatus();
	}

	public ZalmeRioJobTaskResponse init() throws Exception{
		initiliazed = true;
		return SUCCESS_RESPONSE;
	}

	public abstract ZalmeRioJobTaskResponse execute() throws Exception;

	public abstract void stop() throws Exception;
	public abstract void dispose() throws Exception;
	
	public void suspend() throws Exception{	}
	public void resume() throws Exception{	}
	
	public ZalmeRioJobTaskRequest getReq() {
		return req;
	}

	public void setReq(ZalmeRioJobTaskRequest req) {
		this.req = req;
	}


	
	protected ZalmeRioQueueJob getJob() {
		return req != null ? req.getJob() : null;
	}

	protected ZalmeRioQueueJobDetails getJobDetails() {
		ZalmeRioQueueJob job = getJob();
		return job != null ?  job.getDetails() : null;
	}
	
	/**
	 * Returns null when there is no request, job, details or entry; values stored as
	 * non-serializable come back unwrapped.
	 */
	protected Object getDetailsData(String key){
		ZalmeRioQueueJobDetails details = getJobDetails();
		return details != null ? details.getExtraData(key) : null;
	}
	
	protected Object removeFromDetailsData(String key){
		ZalmeRioQueueJobDetails details = getJobDetails();
		Object obj = null;
		if (details != null) {
			obj = details.removeExtraData(key);
		}
		return obj;
	}
	
	protected String getHost() {
		ZalmeRioQueueJobDetails details = getJobDetails();
		return details != null ? details.getHost() : null;
	}

	/**
	 * Uses code 2; when no host is set, the message ends in "null".
	 */
	protected ZalmeRioJobTaskResponse createHostFailureResponse() {	
		return new ZalmeRioJobTaskResponse(2,"Unreachable host - " + getHost());
	}	

	protected boolean checkForHostValidation() {	
		String host = getHost();
		// An unset or empty host, or "localhost" in any letter case, passes without a check; any
		// other host is judged by SystemHealthHelper.isValidHost.
		if (host != null && host.length()>0 && !host.equalsIgnoreCase("localhost")) {
			return SystemHealthHelper.isValidHost(host);
		}
		return true;
	}	
	
	
	
	public ZalmeRioQueueJobExecuterExternalRunner getExternalRunner() {
		return externalRunner;
	}

	public void setExternalRunner(ZalmeRioQueueJobExecuterExternalRunner externalRunner) {
		this.externalRunner = externalRunner;
	}
	
	
	/**
	 * The default null leaves externalRunner null in getOrCreateExternalRunner, so
	 * runExternalInformation does nothing unless a subclass returns a runner here.
	 */
	public ZalmeRioQueueJobExecuterExternalRunner createExternalRunner() {
		return null;
	}

	public ZalmeRioQueueJobExecuterExternalRunner getOrCreateExternalRunner() {
		if (externalRunner == null)
			externalRunner = createExternalRunner();
		return externalRunner;
	}
	
	/**
	 * A runner that is missing, completed or in error is skipped; if init or run throws, the error
	 * is logged, the runner is disposed and the field is cleared, so later calls skip it until a
	 * new runner is set or created.
	 */
	protected void runExternalInformation() {
		if (externalRunner != null && !externalRunner.isCompleted() &&  !externalRunner.isError()) {
			 
			try {
				externalRunner.init();
				externalRunner.run();
			} catch (Exception e) {
				log.error("Failed to run external runner " + externalRunner.getSummary(), e);
				externalRunner.dispose();
				externalRunner = null;
			}			
		}
	}
	

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	/**
	 * The default null makes ExceuterStatusHandler report a null status and zero for position and
	 * size.
	 */
	protected JobStatus getRunnerStatus() {
		return null; 
	}
	
	protected class ExceuterStatusHandler implements JobStatusHandler {
		
		public ExceuterStatusHandler() {}

		public String getCurrentStatus() {
			JobStatus status = getRunnerStatus();
			if (status != null)
				return status.getCurrentStatus();
			return null;			
		}

		public long getPosition() {
			JobStatus status = getRunnerStatus();
			if (status != null)
				return status.getPosition();
			return 0;				
		}

		public long getTotalSize() {
			JobStatus status = getRunnerStatus();
			if (status != null)
				return status.getTotalSize();
			return 0;				
		}
		
		/**
		 * Always -1, whatever the runner status.
		 */
		public double getPrecentPosition() {
			return -1;			
		}

	}
	
	
	protected class JobExecuterProcess implements ZalmeRioSystemProcess {
				
		ZalmeRioSystemProcessInfo processInfo;
		String type;
		String name;
		String desc;
		String objectId;
		String objectName;
		String objectType;
		
		public JobExecuterProcess(String type ,String name, String desc) {
			 this.type = type;
			this.name = name;
			this.desc = desc;
		}

		public JobExecuterProcess(String type,String name, String desc, String objectId, String objectName, String objectType) {
			this.type = type;
			this.name = name;
			this.desc = desc;
			this.objectId = objectId;
			this.objectName = objectName;
			this.objectType = objectType;
		}

		/**
		 * Takes the next id from the system manager, passes the executer's status field as it
		 * stands at this call, and uses the overload with object fields only when objectId is
		 * non-empty; a null result from createProcessInfo is not registered.
		 */
		public void addProcessInfo() {
			String id = ZalmeRioSystemMnager.getInstance().getNextId();
	 
			if(StringUtil.isNotEmpty(objectId))
				processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(type, id , name, desc, this, null, status, null, objectType, objectId, objectName, null);
			else
				processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(type, id , name, desc, this, null, status, null);
				
			if (processInfo  != null)
				ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	
		/**
		 * Only a process info created by addProcessInfo is removed; before that call this does
		 * nothing.
		 */
		public void removeProcessInfo() {
			if (processInfo  != null)
				ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
		
		/**
		 * Forwards to the executer's stop and discards any exception it throws.
		 */
		public void stop() {
			try {
				ZalmeRioQueueJobExecuter.this.stop();
			} catch (Exception e) {									
			}			
		}
		
		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}		
	}
	
}
