/*
 * Reads parts of a DataFlowEvent from its two JSON objects. getData() holds origData and
 * eventData, and getMeta() holds columns, lbmId, exts and ftypes. Object lookups pass through
 * getObjFromData or getObjFromMeta into getJsonObject, which returns null for a null event or a
 * null container. No state is kept per event, and close() does nothing.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DefaultDataFlowEventExtractor implements DataFlowEventDataExtractor {
    /**
     * Returned for a null event or null meta; every such call gets this same instance.
     */
    public static final ArrayList<String> EMPTY_COLUMN_NAMES_LIST = new ArrayList<>();

    public DefaultDataFlowEventExtractor() {
    }

    @Override
    public List<String> getAllColumnNames(DataFlowEvent event) {
        // Builds a fresh list from meta.columns, an array of objects that each have a name; a
        // missing or non-array columns gives an empty list. Example: [{name:a},{name:b}] yields
        // [a, b]. An element that is not a JSONObject throws ClassCastException.
        if (event != null && event.getMeta() != null) {
            Object columnsArr = event.getMeta().get("columns");
            List<String> names = new ArrayList<>();
            if (columnsArr instanceof JSONArray) {
                for (Object colName : (JSONArray) columnsArr) {
                    names.add((String) ((JSONObject) colName).get("name"));
                }
            }

            return names;
        } else {
            return EMPTY_COLUMN_NAMES_LIST;
        }
    }

    @Override
    public String getLbmId(DataFlowEvent event) {
        if (event != null && event.getMeta() != null) {
            Object lbmIdObj = event.getMeta().get("lbmId");
            // A non-String lbmId, such as a number, comes back as null.
            String lbmId = lbmIdObj instanceof String ? (String) lbmIdObj : null;
            return lbmId;
        } else {
            return null;
        }
    }

    @Override
    public JSONObject getOrigData(DataFlowEvent event) {
        return getObjFromData(event, "origData");
    }

    @Override
    public JSONObject getEventData(DataFlowEvent event) {
        return getObjFromData(event, "eventData");
    }

    @Override
    public JSONObject getExts(DataFlowEvent event) {
        return getObjFromMeta(event, "exts");
    }


    @Override
    public JSONObject getFtypes(DataFlowEvent event) {
        return getObjFromMeta(event, "ftypes");
    }

    @Override
    public Object getDataByColumnName(DataFlowEvent event, String colName) {
        return getEventData(event).get(colName);
    }

    @Override
    public void close() {

    }

    protected JSONObject getObjFromData(DataFlowEvent event, String key) {
        return getJsonObject(key, event == null ? null : event.getData());
    }


    protected JSONObject getObjFromMeta(DataFlowEvent event, String key) {
        return getJsonObject(key, event == null ? null : event.getMeta());
    }

    public static JSONObject getJsonObject(String key, JSONObject obj) {
        if(obj == null)
            return null;
        return (JSONObject) obj.get(key);
    }
}
