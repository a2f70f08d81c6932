/*
 * Describes a running process for the processes list. The fields have getters but no setters, so
 * the static createProcessInfo methods fill them. Those methods store every value as given, with
 * no null checks. The start time is taken when the object is built.
 */
package zalmerio.eye.system;

import lombok.Getter;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.site.UserContext;

/** A running process as the processes list shows it: type, id, name, description, who runs it, its status and object. */
@Getter
public class ZalmeRioSystemProcessInfo
{
	protected String type;
	protected String id;
	protected String name;
	protected String desc;
	protected ZalmeRioSystemProcess process;
	protected UserContext userContext;
	protected JobStatus status;
	protected JobStatusHandler statusHandler;
	protected String objectType;
	protected String objectId;
	protected String objectName;
	protected String host;
	/**
	 * Set at construction, so it is when the info object was made, which createProcessInfo does.
	 */
	protected final long startTime = System.currentTimeMillis();

	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, String name, String desc, ZalmeRioSystemProcess process,
			UserContext userContext, JobStatus status, JobStatusHandler statusHandler)
	{
		// The short form leaves object type, object id, object name and host null.
		return createProcessInfo(type, id, name, desc, process, userContext, status, statusHandler, null, null, null, null);
	}

	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, String name, String desc, ZalmeRioSystemProcess process,
			UserContext userContext, JobStatus status, JobStatusHandler statusHandler, String objectType, String objectId, String objectName, String host)
	{
		// Fields are assigned directly because the class has no setters.
		ZalmeRioSystemProcessInfo info = new ZalmeRioSystemProcessInfo();
		info.type = type;
		info.id = id;
		info.name = name;
		info.desc = desc;
		info.process = process;
		info.userContext = userContext;
		info.status = status;
		info.statusHandler = statusHandler;
		info.objectType = objectType;
		info.objectId = objectId;
		info.objectName = objectName;
		info.host = host;
		return info;
	}
}
