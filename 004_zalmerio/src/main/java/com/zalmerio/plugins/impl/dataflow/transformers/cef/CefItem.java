/*
 * Resolves one configured CEF value for an event: a fixed value, replaced by event data when a
 * column is named and found, then optionally translated through a lookup map. setColumn classifies
 * the column name once, so getResult can pick the matching extractor call.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.HashMap;

public class CefItem extends CefAbstractItem {
    
    protected String value;
    protected String column;
    protected HashMap<String, String> map;
    
    
    private enum ColumnType {
        COLUMN, FTYPE, EXT; //FTYPE check if group starts with ftype, EXT check if group starts with ext.;
        
        /**
         * The ftype prefix is tested first and needs no dot; for example ftype.user gives FTYPE,
         * ext.log gives EXT and severity gives COLUMN.
         */
        static ColumnType getType(String columnName) {
            if (columnName.startsWith("ftype")) {
                return FTYPE;
            } else if (columnName.startsWith("ext.")) {
                return EXT;
            }
            return COLUMN;
        }
    }
    
    
    /**
     * Only setColumn updates this, so a column assigned directly to the field is read as a plain
     * column.
     */
    protected ColumnType columnType = ColumnType.COLUMN;
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public String getColumn() {
        return column;
    }
    
    public void setColumn(String column) {
        this.column = column;
        columnType = ColumnType.getType(column);
    }
    
    public HashMap<String, String> getMap() {
        return map;
    }
    
    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }
    
    @Override
    public String getResult(DataFlowEventDataExtractor dataExtractor, DataFlowEvent event) {
        String res = value;
        
        if (PluginsUtil.isNotEmpty(column)) {
            
            Object dataByColumnName = null;
            switch (columnType) {
                case FTYPE:
                    // The ftype entry stored under the column name supplies the real column name,
                    // whose data is then fetched.
                    dataByColumnName = dataExtractor.getDataByColumnName(event, String.valueOf(dataExtractor.getFtypes(event).get(column)));
                    break;
                case EXT:
                    // The exts object is keyed by the full name, with the ext. prefix included.
                    dataByColumnName = dataExtractor.getExts(event).get(column);
                    break;
                case COLUMN:
                    dataByColumnName = dataExtractor.getDataByColumnName(event, column);
                    break;
                default:
                    break; //ignore
                    
            }
            // When nothing is found, the fixed value is kept.
            if (dataByColumnName != null) {
                res = dataByColumnName.toString();
            }
        }
        
        // Translation applies to fixed and looked-up values alike, and values without a key in map
        // pass through; for example, a map from 4 to High turns 4 into High.
        if (res != null && map != null && map.containsKey(res)) {
            res = map.get(res);
        }
        
        return res;
    }
    
}
