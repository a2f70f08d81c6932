package com.zalmerio.cloud.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads one named log obtained from CloudExpoClient.getLogAdapter. Every transfer method takes a
 * CloudLogFilter and can fail with CloudException or IOException.
 */
public abstract interface CloudLogAdapter {
	
    /**
     * @param logFilter
     * @return FilteredLogInputStream
     * @throws CloudException
     * @throws IOException
     */
    public abstract InputStream openStream(CloudLogFilter logFilter)
               throws CloudException, IOException;

    /**
    * @param fileName
    * @param logFilter
    * @throws CloudException
    * @throws IOException
    */
    public abstract void writeToFile(String fileName, CloudLogFilter logFilter)
               throws CloudException, IOException;
    
    /**
     * @param fileName
     * @param logFilter
     * @throws CloudException
     * @throws IOException
     */
     public abstract void collect(String fileName, CloudLogFilter logFilter)
                throws CloudException, IOException;
   
    /**
    * @return LogAttributes
    */
    public abstract Properties getLogInfo();
    
    
    /**
     * @return the log state
     */
	public abstract CloudLogState getCloudLogState();
    
    /**
     * Closing connection
     */
	public abstract void close();

}
