/*
 * Turns each transaction event into flat output rows, one per enabled rule, using a rules set
 * loaded from a JSON file during init. init picks the rules file name from the request
 * configuration or from conf.json. It loads the rules set and builds the shared column meta and
 * colCount from the first enabled rule that has columns. transform first maps each rule input id
 * to the routine node record whose metadata matches it, then lets every rule assemble one event
 * from its columns' outputs. close, and also finalize, dispose the record-event helper that is
 * created only when optimized loading is on.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowEventConsts;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowMultiEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.KiteworksRulesSet;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.input.KiteworksRuleInput;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.KiteworksRuleOutput;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.KiteworksRuleSimpleTimeOutput;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.rule.KiteworksRule;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.rule.KiteworksRuleColumn;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.complex.TransactionDataFlowEvent;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class KiteworksTransformer extends TransformDataFlowComponent {
    public static final String EMPTY_VALUE = "";
    public static final String CONF_JSON_FILE_NAME = "conf.json";
    public static final String RULES_JSON_DEFAULT_FILE_NAME = "rules.json";
    public static final String ORIG_MESSAGE_FIELD_DELIMITER = " ";
    public static final String RULES_FILE_NAME_JSON_KEY = "rulesFileName";
    /**
     * Column meta built once in init and attached to every event produced by getDataFlowEvent; it
     * has no "columns" entry when no enabled rule has columns.
     */
    protected JSONObject meta = new JSONObject();
    /**
     * Length of every result array, taken from the first enabled rule with columns; stays 0 when
     * there is none.
     */
    protected int colCount = 0;
    protected KiteworksRulesSet kiteworksRulesSet;
    /**
     * Changed only on the configuration-object path in init; when conf.json is read instead it
     * keeps its default of true.
     */
    protected boolean useOptimizedLoad = true;
    protected SearchDataModelRecordEventHelper helper = null;

    public KiteworksTransformer() {
    }

    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        // The base init runs first, and a failed base response is returned untouched before any
        // rules file is read.
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        boolean initOk = initResponse.isOK();
        if (!initOk) {
            return initResponse;
        }
        try {
            // Rule file names are always resolved against defaultConfPath, so a configured value
            // acts as a relative name.
            String rulesPath = RULES_JSON_DEFAULT_FILE_NAME;
            try {
                if (initRequest.getConf() != null) {
                    // Only a String value overrides the default name here, while the conf.json
                    // branch converts any non-null value with String.valueOf.
                    Object o = initRequest.getConf().get(RULES_FILE_NAME_JSON_KEY);
                    if (o instanceof String) {
                        rulesPath = String.valueOf(o);
                    }
                    // A missing key yields "null" and keeps optimization on; both the string
                    // "false" and a Boolean false become "false" and turn it off.
                    this.useOptimizedLoad = !"false".equals(String.valueOf(initRequest.getConf().get("optimize")));
                } else {
                    JSONObject conf = (JSONObject) (new JSONParser()).parse(new FileReader(new File(defaultConfPath, CONF_JSON_FILE_NAME)));
                    Object rulesPathObj = conf.get(RULES_FILE_NAME_JSON_KEY);
                    if (rulesPathObj != null) {
                        rulesPath = String.valueOf(rulesPathObj);
                    }
                }
            } catch (Exception e) {
                // This message always names the conf.json path, even when the failure came from
                // the configuration-object branch.
                this.log.error("Could not load default rules file for path " + (new File(defaultConfPath, CONF_JSON_FILE_NAME)).getAbsolutePath(), e);
                initResponse.setOK(false);
                return initResponse;
            }

            // The helper is needed only by the optimized branch of createEventIdToEventMap, so it
            // is fetched only here.
            if (useOptimizedLoad) {
                helper = SearchDataModelRecordEventHelper.getSearchDataModelRecordEventHelper();
            }
            try {
                kiteworksRulesSet = KiteworksRulesSet.fromFile(new File(defaultConfPath, rulesPath));
            } catch (Exception e) {
                this.log.error("Could not load rule set for path " + new File(defaultConfPath, rulesPath).getAbsolutePath(), e);
                initResponse.setOK(false);
                return initResponse;
            }
            // A rules set with no rules still counts as a successful init, leaving colCount at 0
            // and meta without columns.
            if (kiteworksRulesSet == null || CollectionUtils.isEmpty(kiteworksRulesSet.getRules())) {
                return initResponse;
            }
            for (KiteworksRule rule : kiteworksRulesSet.getRules()) {
                List<KiteworksRuleColumn> kiteworksRuleColumns = rule.getColumns();
                if (kiteworksRuleColumns == null || !rule.isEnabled()) continue;
                JSONArray columns = new JSONArray();

                for (int i = 0; i < kiteworksRuleColumns.size(); i++) {
                    KiteworksRuleColumn kiteworksRuleColumn = kiteworksRuleColumns.get(i);
                    KiteworksRuleOutput output = kiteworksRuleColumn.getOutput();
                    // Column index i is the same position getDataFlowEvent fills in its result
                    // array, so output order in the rule decides column order.
                    JSONObject column = DataFlowUtil.createOneColumn(output.getOutColName(), i);
                    columns.add(column);
                }
                meta.put("columns", columns);
                colCount = kiteworksRuleColumns.size();
                // the first enabled rule with columns defines the output meta
                break;
            }
        } catch (Exception e) {
            this.log.error("Could not init kiteworks component", e);
            initResponse.setOK(false);
        }
        return initResponse;
    }

    @Override
    protected void finalize() throws Throwable {
        // A second disposal path beside close; any Throwable is swallowed so that super.finalize
        // still runs.
        try {
            if (helper != null) {
                helper.dispose();
            }
        } catch (Throwable ignored) {

        }
        super.finalize();
    }

    public String getName() {
        return "kiteworks";
    }

    /**
     * Only TransactionDataFlowEvent inputs are transformed; every other event is passed on cloned
     * and unchanged.
     */
    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();
        try {
            if (event instanceof TransactionDataFlowEvent) {
                Map<String, SearchDataModelEvent> inputIdToEvent = createEventIdToEventMap((TransactionDataFlowEvent) event);
                DataFlowMultiEvent dataFlowMultiEvent = new DataFlowMultiEvent();
                // The multi event can end up empty when every rule is disabled or misses a
                // mandatory value, and it is still returned as a continue response.
                if (CollectionUtils.isNotEmpty(kiteworksRulesSet.getRules())) {
                    for (KiteworksRule rule : kiteworksRulesSet.getRules()) {
                        DataFlowEvent dataFlowEvent = getDataFlowEvent(inputIdToEvent, rule);
                        if (dataFlowEvent != null) {
                            dataFlowMultiEvent.addEvent(dataFlowEvent);
                        }
                    }
                }
                return DataFlowApplyResponse.continueWithCloning(dataFlowMultiEvent);
            }
        } catch (Exception e) {
            // Any exception while building the map or the rows drops the whole event and returns
            // an error response instead of partial output.
            this.log("Could not invoke execute func. Event = " + event, LoggingLevel.ERROR, e, request.getContext());
            return DataFlowApplyResponse.error();
        }
        return DataFlowApplyResponse.continueWithCloning(event);
    }

    @Override
    public DataFlowComponentCloseResponse close(DataFlowComponentCloseRequest closeRequest) {
        // The helper can also be disposed later by finalize, so dispose may be called twice.
        if (this.helper != null) {
            this.helper.dispose();
        }
        return super.close(closeRequest);
    }

    /**
     * Returns null for a null or disabled rule, for a rule with no columns, or as soon as a
     * mandatory output lacks either its source event or its data.
     */
    private DataFlowEvent getDataFlowEvent(Map<String, SearchDataModelEvent> inputIdToEvent, KiteworksRule rule) {

        if (rule == null || !rule.isEnabled()) {
            return null;
        }

        if (CollectionUtils.isEmpty(rule.getColumns())) {
            return null;
        }

        DataFlowEvent dataFlowEvent = DataFlowUtil.getDefaultDataFlowEvent();
        // Sized from the meta rule rather than from this rule, so every row has the same width as
        // the shared meta.
        Object[] result = new Object[colCount];
        JSONObject data = new JSONObject();
        JSONObject origData = new JSONObject();
        StringJoiner origMessage = new StringJoiner(ORIG_MESSAGE_FIELD_DELIMITER);
        JSONObject eventData = new JSONObject();
        int counterForDataEventData = 0;
        for (KiteworksRuleColumn column : rule.getColumns()) {
            try {
                String colValue = EMPTY_VALUE;
                KiteworksRuleInput input = column.getInput();
                KiteworksRuleOutput output = column.getOutput();
                if (output == null) {
                    continue;
                }
                // A column without input gets a null event, but the output still receives the
                // whole map and can draw its value from other inputs.
                SearchDataModelEvent searchDataModelEvent = input == null ? null : inputIdToEvent.get(input.getId());
                if (searchDataModelEvent == null) {
                    // A non-mandatory column with no matching event is still evaluated and falls
                    // back to the empty string when it yields null.
                    if (output.isMandatory()) {
                        return null;
                    }
                }
                Object res = output.getData(searchDataModelEvent, inputIdToEvent);
                if (res != null) {
                    colValue = res.toString();
                } else {
                    if (output.isMandatory()) {
                        return null;
                    }
                }
                String colName = output.getOutColName();
                eventData.put(colName, colValue);
                origMessage.add(colValue);
                // Time outputs also supply origDate; when a rule has several, the last one
                // processed wins.
                if (output instanceof KiteworksRuleSimpleTimeOutput) {
                    origData.put("origDate", colValue);
                }
                // The counter advances only for columns that finished, so a column skipped for a
                // null output or a caught exception takes no slot and later values move left.
                result[counterForDataEventData] = colValue;
                ++counterForDataEventData;
            } catch (Exception e) {
                // Errors in one column are logged and the column is skipped, while the rule goes
                // on with its remaining columns.
                this.log.error("Error ins rule column. " + (column == null ? "column is null" : "input:" + column.getInputId() + " , output:" + column.getOutputId()) + ", rule: " + rule.getName(), e);
            }
        }
        // pad the remaining columns with empty values
        for (; counterForDataEventData < colCount; ++counterForDataEventData) {
            // Padding names count down from the end: with colCount 5 and 3 columns filled, slots 3
            // and 4 become "text2" and "text1".
            eventData.put("text" + (colCount - counterForDataEventData), EMPTY_VALUE);
            origMessage.add(EMPTY_VALUE);
            result[counterForDataEventData] = EMPTY_VALUE;
        }
        dataFlowEvent.setMeta(this.meta);
        // Padded empty values leave trailing delimiters, so "a b c" plus two empties joins to "a b
        // c  " and trims back to "a b c".
        origData.put("origMessage", origMessage.toString().trim());
        data.put("origData", origData);
        data.put("eventData", eventData);
        data.put(DataFlowEventConsts.EXT_DATA, new JSONObject());
        dataFlowEvent.setData(data);
        dataFlowEvent.setResult(result);
        return dataFlowEvent;
    }

    /**
     * Maps each rule input id to the record event of a routine node that matches it; non-routine
     * nodes are ignored.
     */
    private Map<String, SearchDataModelEvent> createEventIdToEventMap(TransactionDataFlowEvent event) {
        Map<String, SearchDataModelEvent> taskIdToEventMap = new HashMap<>();
        SearchDataModelEvent searchDataModelTransEvent = event.getSearchDataEvent();
        // A non-transaction search event or one without nodes gives an empty map, so any rule with
        // a mandatory column then yields no row.
        if (!(searchDataModelTransEvent instanceof SearchDataModelTransactionEvent)) {
            return taskIdToEventMap;
        }
        List<SearchDataModelNodeEvent> nodes = ((SearchDataModelTransactionEvent) searchDataModelTransEvent).getNodes();
        if (CollectionUtils.isEmpty(nodes)) {
            return taskIdToEventMap;
        }
        for (SearchDataModelNodeEvent node : nodes) {
            if (node instanceof SearchDataModelRoutineEvent) {
                SearchDataModelEvent searchEvent = null;
                SearchDataModelEvent searchDataModelEvent;
                // The optimized path reuses a source event that is already a record and converts
                // anything else through the shared helper; the other path asks the node for its
                // record source.
                if (this.useOptimizedLoad && helper != null) {
                    SearchDataModelEvent sourceEvent = ((SearchDataModelRoutineEvent) node).getSourceEvent();
                    if (sourceEvent instanceof SearchDataModelRecordEvent) {
                        searchDataModelEvent = (SearchDataModelRecordEvent) sourceEvent;
                    } else {
                        searchDataModelEvent = helper.fromBasicEvent(sourceEvent);
                    }
                } else {
                    searchDataModelEvent = ((SearchDataModelRoutineEvent) node).getAndSetRecordSourceEvent();
                }
                if (searchDataModelEvent == null) {
                    continue;
                }
                // Without inputs nothing can match, so each node is skipped and the map stays
                // empty.
                if (kiteworksRulesSet == null || CollectionUtils.isEmpty(kiteworksRulesSet.getInputs())) {
                    continue;
                }
                for (KiteworksRuleInput input : kiteworksRulesSet.getInputs()) {
                    // An input matches when the value found by its meta query equals the input
                    // value or is a collection containing it.
                    Object dataByMeta = searchDataModelEvent.getDataByMeta(input.getMetaQuery());
                    boolean colValIncluded = false;
                    if (dataByMeta instanceof Collection) {
                        if (((Collection<?>) dataByMeta).contains(input.getValue())) {
                            colValIncluded = true;
                        }
                    }
                    if (colValIncluded || input.getValue().equals(dataByMeta)) {
                        // Later matching nodes overwrite earlier ones for the same input id, so
                        // the last matching routine node in node order wins.
                        taskIdToEventMap.put(input.getId(), searchDataModelEvent);
                    }
                }


            }
        }
        return taskIdToEventMap;
    }

    /**
     * Parses a rules file from a fixed absolute local path and discards the result; only an
     * IOException is caught and printed.
     */
    public static void main(String[] args) {
        try {
            KiteworksRulesSet kiteworksRulesSet = KiteworksRulesSet.fromFile(new File("C:\\Dev\\envs\\env\\conf\\rules_v5.json"));
            System.out.println();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


}
