/*
 * Declares the reads a component makes on a DataFlowEvent: its column names, an lbmId string,
 * several named JSON objects, one value by column name, and a close() call.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import java.util.List;

import org.json.simple.JSONObject;

public interface DataFlowEventDataExtractor {
    List<String> getAllColumnNames(DataFlowEvent event);

    String getLbmId(DataFlowEvent event);

    JSONObject getOrigData(DataFlowEvent event);

    JSONObject getExts(DataFlowEvent event);

    JSONObject getFtypes(DataFlowEvent event);

    Object getDataByColumnName(DataFlowEvent event, String columnName);

    JSONObject getEventData(DataFlowEvent event);

    void close();
}
