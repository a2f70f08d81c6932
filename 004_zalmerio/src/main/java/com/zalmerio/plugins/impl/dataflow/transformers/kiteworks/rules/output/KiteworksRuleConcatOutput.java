/*
 * Output that joins the values of several columns of an event into one string, separated by a
 * delimiter.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output;

import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class KiteworksRuleConcatOutput extends KiteworksRuleOutput {

    public static final String TYPE = "concat";

    protected String delimiter = "";

    protected List<String> colNames;

    private List<SearchDataMetaQuery> metaQueries;

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    @Override
    public Object getData(SearchDataModelEvent searchDataModelEvent) {
        // Queries are built from colNames on the first call and reused afterwards; colNames must
        // be set by then, and later changes to it are ignored.
        if (this.metaQueries == null) {
            this.metaQueries = colNames.stream().map(SearchDataMetaQuery::new).collect(Collectors.toList());
        }

        // Each value goes through String.valueOf, so a missing value becomes the text null: with
        // columns a and b, values x and null, and delimiter '-', the result is x-null.
        String result = metaQueries.stream()
                .map(metaQuery -> String.valueOf(searchDataModelEvent.getDataByMeta(metaQuery)))
                .collect(Collectors.joining(delimiter));
        return result;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
