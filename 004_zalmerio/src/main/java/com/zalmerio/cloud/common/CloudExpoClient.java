package com.zalmerio.cloud.common;

import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Contract for one platform client. Every operation except close can fail with CloudException.
 */
public abstract interface CloudExpoClient {
	
	/**
	 * Property key names. Properties keys are case-sensitive, so the exact string values matter,
	 * not the constant names.
	 */
	public static final String DRIVER_NAME = "DriverName";
	public static final String DRIVER_VERSION = "DriverVersion";
	/**
	 * This key is lower camel case, unlike the two driver keys. Keep the exact spelling.
	 */
	public static final String USER_ACCOUNT = "accountName";
	
     /**
     * Connecting to Cloud Platform.
     * @param connectionProperties
     * @throws CloudException
     */
    public abstract void connect(Properties connectionProperties)
               throws CloudException;
    
    /**
    * @return CloudApplication[]
    * @throws CloudException
    */
    public abstract CloudApplication[] getCloudApplications()
       throws CloudException;  
    
    /**
    * @return CloudInstance[]
    * @throws CloudException
    */
   public abstract CloudInstance[] getCloudInstances()
      throws CloudException;  

   /**
    * @param logName
    * @param configuration
    * @return CloudLogAdapter
    * @throws CloudException
    */
   public abstract CloudLogAdapter getLogAdapter(
	      String logName, Properties configuration)
      throws CloudException;  
   
   /**
    * @param applicationId
    * @return CloudMetrics
    * @throws CloudException
    */
   public abstract CloudMetrics getApplicationMetrics(String applicationId)
      throws CloudException;  

   /**
    * @return List of Metric Types
    * @throws CloudException
    */
   public abstract List<CloudMetric> getEnvironmentMetricTypes()
     throws CloudException;
   
   /**
    * @param metricsList
    * @param startDate
    * @param endDate
    * @param interval
    * @return CloudMetrics
    * @throws CloudException
    */
   public abstract CloudMetrics getEnvironmentMetrics(List<CloudMetric> metricsList, Date startDate, Date endDate, int interval)
     throws CloudException;
   
   /**
    * @param instance
    * @return List of Metric Types
    * @throws CloudException
    */
   public abstract List<CloudMetric> getInstanceMetricTypes(CloudInstance instance)
     throws CloudException;
   
   /**
    * @param instance
    * @param metricsList
    * @param startDate
    * @param endDate
    * @param interval
    * @return CloudMetrics
    * @throws CloudException
    */
   public abstract CloudMetrics getInstanceMetrics(CloudInstance instance, List<CloudMetric> metricsList, Date startDate, Date endDate, int interval)
     throws CloudException;
   
   /**
    * @param cloudInstance
    * @return CloudInstance
    * @throws CloudException
    */
   public abstract CloudInstance getCloudInstance(CloudInstance cloudInstance)
      throws CloudException;  
   
   /**
    * closing connection
    */
   public abstract void close();
   
   /**
    * Get client info
    * @return ClientInfo
    * @throws CloudException
    */
   public abstract Properties getInfo() throws CloudException;  
   
   /**
    * @param action
    * @return CloudLogDetails[]
    * @throws CloudException
    */
   public abstract CloudLogDetails[] getLogList(String action)
      throws CloudException;  
   
   
   /**
    * @param info
    * @throws CloudException
    */
   public abstract void maintenance(Properties info)
      throws CloudException;
   
   /**
    * @param configuration
    * @return info
    * @throws CloudException
    */
   public abstract String buildEnvInfo(String configuration)
     throws CloudException;

}
