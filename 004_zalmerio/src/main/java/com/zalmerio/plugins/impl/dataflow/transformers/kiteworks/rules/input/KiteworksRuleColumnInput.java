/*
 * Input that reads a single named column from an event; the column defaults to task_id.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.input;

import zalmerio.eye.search.data.SearchDataMetaQuery;

public class KiteworksRuleColumnInput extends KiteworksRuleInput {

    public static final String TYPE = "column";

    protected String column = "task_id";

    private SearchDataMetaQuery searchDataMetaQuery;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SearchDataMetaQuery getMetaQuery() {
        // The query is built on first use and then cached, so a setColumn call after that has no
        // effect on it.
        if (this.searchDataMetaQuery == null) {
            this.searchDataMetaQuery = new SearchDataMetaQuery(this.column);
        }
        return this.searchDataMetaQuery;
    }
}
