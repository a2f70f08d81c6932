package zalmerio.eye.system;

import lombok.AllArgsConstructor;
import lombok.Getter;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.site.UserContext;

/** An entry of the process registry: what runs, for whom, its status and the object it works on. */
@Getter
@AllArgsConstructor
public class ZalmeRioSystemProcessInfo
{
	protected final String type;
	protected final String id;
	protected final String name;
	protected final String desc;
	protected final ZalmeRioSystemProcess process;
	protected final UserContext context;
	protected final JobStatus status;
	protected final JobStatusHandler statusHandler;
	protected final String objectType;
	protected final String objectId;
	protected final String objectName;
	protected final String host;
	protected final long startTime = System.currentTimeMillis();

	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, String name, String desc, ZalmeRioSystemProcess process,
			UserContext context, JobStatus status, JobStatusHandler statusHandler)
	{
		return createProcessInfo(type, id, name, desc, process, context, status, statusHandler, null, null, null, null);
	}

	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, String name, String desc, ZalmeRioSystemProcess process,
			UserContext context, JobStatus status, JobStatusHandler statusHandler, String objectType, String objectId, String objectName, String host)
	{
		return new ZalmeRioSystemProcessInfo(type, id, name, desc, process, context, status, statusHandler, objectType, objectId, objectName, host);
	}
}
