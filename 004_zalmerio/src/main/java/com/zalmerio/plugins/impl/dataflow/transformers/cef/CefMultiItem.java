/*
 * Combines the results of several CefItem objects into one string using a format pattern.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import java.util.List;

public class CefMultiItem extends CefAbstractItem {
    
    protected String format; //how to format items
    
    protected List<CefItem> items;
    
    
    public String getFormat() {
        return format;
    }
    
    public void setFormat(String format) {
        this.format = format;
    }
    
    public List<CefItem> getItems() {
        return items;
    }
    
    public void setItems(List<CefItem> items) {
        this.items = items;
    }
    
    @Override
    public String getResult(DataFlowEventDataExtractor dataExtractor, DataFlowEvent event) {
        
        // Items are resolved in list order and passed as the format arguments; for example %s:%s
        // with results host1 and 443 gives host1:443. A pattern that needs more arguments than
        // there are items throws.
        return String.format(format, items.stream().map(item-> item.getResult(dataExtractor, event)).toArray());
    }
}
