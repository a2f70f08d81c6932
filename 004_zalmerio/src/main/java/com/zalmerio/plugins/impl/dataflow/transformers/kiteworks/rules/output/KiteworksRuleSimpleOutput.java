/*
 * Output that returns either a fixed value or the value of one column of an event.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class KiteworksRuleSimpleOutput extends KiteworksRuleOutput {
    public static final String TYPE = "simple";

    protected SearchDataMetaQuery metaQuery;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object getData(SearchDataModelEvent searchDataModelEvent) {
        // A configured constant takes precedence over the column, even when an event is given.
        if (this.value != null) {
            return this.value;
        }
        if(searchDataModelEvent != null) {
            // Built once from column and then cached; a null event returns null.
            if (this.metaQuery == null) {
                this.metaQuery = new SearchDataMetaQuery(this.column);
            }
            return searchDataModelEvent.getDataByMeta(this.metaQuery);
        }
        return null;
    }
}
