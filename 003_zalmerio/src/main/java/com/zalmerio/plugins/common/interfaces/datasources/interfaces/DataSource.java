/*
 * Contract, on top of PluginSubpart, for fetching DataResult values forward and backward, moving
 * to the start or end, and getting, computing a middle value between, and moving to
 * DataSourceReference values; most methods may throw any Exception.
 */
package com.zalmerio.plugins.common.interfaces.datasources.interfaces;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;

public interface DataSource extends PluginSubpart {
    

    DataResult getNext() throws Exception;

    DataResult getPrev() throws Exception;
    
    void goToStart() throws Exception;
    
    void goToEnd() throws Exception;
    
    DataSourceReference getRef();
    
    DataSourceReference getMedianRef(DataSourceReference lowerBoundRef, DataSourceReference upperBoundRef);
    
    void gotoRef(DataSourceReference lastRef) throws Exception;
}
