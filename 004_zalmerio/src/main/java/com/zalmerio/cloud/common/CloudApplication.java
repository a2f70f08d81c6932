package com.zalmerio.cloud.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Serializable description of one application. Scalar fields start null, while the two lists start
 * empty so the add methods work right after construction.
 */
public class CloudApplication  implements Serializable {

	private static final long serialVersionUID = 4009612723418048048L;
	
	protected String id = null;
	protected String name = null;
	protected String version = null;
	/**
	 * setVersions replaces this list. After setVersions(null), addVersion throws
	 * NullPointerException.
	 */
	protected List<CloudApplicationVersion> versions = new ArrayList<CloudApplicationVersion>();
	protected String description = null;
	protected String applicationInternalId = null;
	
	/**
	 * Stays null unless set through setGeneralAppInfo.
	 */
	protected Properties generalAppInfo = null;
	/**
	 * Same rule as versions: setAdditionalInfoList(null) makes addAdditionalInfo throw
	 * NullPointerException.
	 */
	protected List<Properties> additionalInfoList = new ArrayList<Properties>();
	
	
	public CloudApplication() {
		super();
	}
	
	public CloudApplication(String id, String name, String version, String applicationInternalId) {
		super();
		this.id = id;
		this.name = name;
		this.version = version;
		this.applicationInternalId = applicationInternalId;
	}

	/**
	 * @param id
	 * @param name
	 * @param version
	 * @param applicationInternalId
	 * @param description
	 */
	public CloudApplication(String id, String name, String version, String applicationInternalId, String description) {
		super();
		this.id = id;
		this.name = name;
		this.version = version;
		this.applicationInternalId = applicationInternalId;
		this.description = description;
	}


	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}


	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}


	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	

	/**
	 * @return the versions
	 */
	public List<CloudApplicationVersion> getVersions() {
		// Returns the live list, not a copy, so the caller's changes alter this application.
		return versions;
	}

	/**
	 * @param versions the versions to set
	 */
	public void setVersions(List<CloudApplicationVersion> versions) {
		this.versions = versions;
	}
	
	/**
	 * 
	 * @param version
	 */
	public void addVersion(CloudApplicationVersion version) {
		this.versions.add(version);
	}

	/**
	 * @return the applicationInternalId
	 */
	public String getApplicationInternalId() {
		return applicationInternalId;
	}


	/**
	 * @param applicationInternalId the applicationInternalId to set
	 */
	public void setApplicationInternalId(String applicationInternalId) {
		this.applicationInternalId = applicationInternalId;
	}

	/**
	 * @return the additionalInfoList
	 */
	public List<Properties> getAdditionalInfoList() {
		// Returns the live list, not a copy.
		return additionalInfoList;
	}


	/**
	 * @param additionalInfoList the additionalInfoList to set
	 */
	public void setAdditionalInfoList(List<Properties> additionalInfoList) {
		this.additionalInfoList = additionalInfoList;
	}

	public void addAdditionalInfo(Properties info) {
		this.additionalInfoList.add(info);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return the generalAppInfo
	 */
	public Properties getGeneralAppInfo() {
		return generalAppInfo;
	}


	/**
	 * @param generalAppInfo the generalAppInfo to set
	 */
	public void setGeneralAppInfo(Properties generalAppInfo) {
		this.generalAppInfo = generalAppInfo;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	 public String toString() {
		  // The versions list is not part of this text. Null fields print as "null".
		  StringBuilder buff = new StringBuilder();
		  buff.append("CloudApplication [id=");
		  buff.append(id);
		  buff.append(", name=");
		  buff.append(name);
		  buff.append(", version=");
		  buff.append(version);
		  buff.append(", description=");
		  buff.append(description);
		  buff.append(", applicationInternalId=");
		  buff.append(applicationInternalId);
		  buff.append(", generalAppInfo=");
		  buff.append(generalAppInfo);
		  buff.append(", additionalInfoList=");
		  buff.append(additionalInfoList);
		  buff.append("]");
		  return buff.toString();
	 }
}
