/*
 * Holds the descriptive data of one queued job: its key, type and name, the target object and
 * host, and a free-form map of extra values. Values stored with serializable=false go inside
 * NotSerializableWrapper, whose field is transient, so the map can be serialized while those
 * values are dropped. getExtraData and removeExtraData unwrap them again. toString builds a
 * comma-separated key=value summary from updateBasicString and, when an object id is set, from
 * updateObjectString.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import zalmerio.middleware.bl.commons.core.ExecutionType;

public class ZalmeRioQueueJobDetails implements Serializable{

	private static final long serialVersionUID = -7408663903357749863L;
	
	/**
	 * Attribute names used as the keys in the toString summary.
	 */
	public static final String KEY_ATT = "key";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	
	public static final String OBJECT_ID_ATT = "objectId";
	public static final String OBJECT_TYPE_ATT = "objectType";

	public static final String LOG_ID_ATT = "logId";
	public static final String HOST_ATT = "host";
	public static final String APPS_ATT = "apps";

	public static final String MNG_GROUPS_ATT = "mngGroups";

	protected @Getter @Setter 	String objectId = null;
	protected @Getter @Setter String objectType = null;
	protected @Getter @Setter String host = null;
	protected @Getter @Setter String logId = null;
	protected @Getter @Setter String applications = null; 
	
	/**
	 * Entries are stored either as given or inside NotSerializableWrapper; getExtraData and
	 * removeExtraData return the unwrapped value, while getExtraDetails exposes the raw entries.
	 */
	protected @Getter @Setter 	HashMap<String,Object>  extraDetails = new HashMap<String,Object>();
	protected @Getter @Setter String executerClass = null;
	
	protected @Getter @Setter @NonNull 	ExecutionType executionType = ExecutionType.UNKNOWN;
	
	protected @Getter @Setter String jobName = null;
	protected  @Getter @Setter String shortJobName = null;

	protected  @Getter @Setter String groupJobId = null;
	
	protected  @Getter @Setter String jobKey = null;
	protected  @Getter @Setter String jobType = null;
	protected  @Getter @Setter String jobMngGroups = null;


	public ZalmeRioQueueJobDetails(){}

	public ZalmeRioQueueJobDetails(String jobKey , String jobType , String jobName) {
		this.jobKey = jobKey;
		this.jobType = jobType;
		this.jobName = jobName;
	}
	
	

	/**
	 * A missing key and a key mapped to null both give null; a wrapped value gives the object
	 * inside it, which is null after deserialization because the wrapper's field is transient.
	 */
	public Object getExtraData(String key){
		Object obj = extraDetails.get(key);
		if(obj != null && obj instanceof NotSerializableWrapper)
			return ((NotSerializableWrapper) obj).getObj();
		return obj;
	}


	public Object removeExtraData(String key){
		Object obj = extraDetails.remove(key);
		if(obj != null && obj instanceof NotSerializableWrapper)
			return ((NotSerializableWrapper) obj).getObj();
		return obj;
	}

	public void setExtraData(String key , Object value){
		setExtraData(key , value , true);
	}

	/**
	 * With serializable false the value lives in memory only: serializing the details writes the
	 * wrapper but not the value.
	 */
	public void setExtraData(String key , Object value , boolean serializable){
		if(serializable){
			extraDetails.put(key , value);
		}else{
			NotSerializableWrapper wrapper =new NotSerializableWrapper(value);		
			extraDetails.put(key , wrapper);
		}
	}

	/**
	 * Null fields print as empty values, so jobKey "k1", no name and type "t" give
	 * "key=k1,name=,type=t"; a leading comma is added only when the buffer already holds text.
	 */
	protected void updateBasicString(StringBuffer buffer){
		if(buffer.length() > 0)
			buffer.append(",");

		buffer.append(KEY_ATT).append("=").append(getJobKey() == null  ? "" : getJobKey() );
		buffer.append(",").append(NAME_ATT).append("=").append(getJobName() == null  ? "" : getJobName());

		buffer.append(",").append(TYPE_ATT).append("=").append( getJobType() == null  ? "" : getJobType());
	}

	protected void updateObjectString(StringBuffer buffer){
		if(buffer.length() > 0)
			buffer.append(",");

		buffer.append(OBJECT_ID_ATT).append("=").append(getObjectId() == null  ? "" : getObjectId() );
		buffer.append(",").append(OBJECT_TYPE_ATT).append("=").append(getObjectType() == null  ? "" : getObjectType());

		buffer.append(",").append(LOG_ID_ATT).append("=").append( getLogId() == null  ? "" : getLogId() );
		buffer.append(",").append(HOST_ATT).append("=").append( getHost() == null  ? "" : getHost() );

		// The apps entry prints applications, and the mngGroups entry below prints jobMngGroups.
		buffer.append(",").append(APPS_ATT).append("=").append( getApplications() == null  ? "" : getApplications() );

		buffer.append(",").append(MNG_GROUPS_ATT).append("=").append( getJobMngGroups() == null  ? "" : getJobMngGroups() );

	}
	
	public String toString(){
		
	 	StringBuffer buffer = new StringBuffer();
		updateBasicString(buffer);
		
		// Object fields are appended only for a non-empty objectId, so jobs without a target
		// object print just the three basic entries.
		if(objectId != null && objectId.length() > 0)
			updateObjectString(buffer);
		
		return buffer.toString();
	}

	static class NotSerializableWrapper implements Serializable {
		private transient @Getter @Setter Object obj ;
		public NotSerializableWrapper(Object obj) {
			this.obj = obj;
		}

	}	
}
