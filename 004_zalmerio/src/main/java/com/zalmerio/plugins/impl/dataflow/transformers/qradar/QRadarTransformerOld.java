/*
 * Rewrites each event's result as a JSON message, built from a column-to-key mapping given as text
 * under the conf's configuration key. init parses that text once into lower-cased column mappings,
 * constant fields, a date field and format, and a prefix. transform fills a QRadarEvent from the
 * event's columns, then the original date, the constants and updateWithExtsIfNeeded, in that
 * order, so a later write wins for a repeated key. Dotted keys are then unflattened into nested
 * JSON before the result is set on the event.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.qradar;

import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class QRadarTransformerOld extends TransformDataFlowComponent
{
    public static final String MAPPING_JSON_KEY = "mapping";
    public static final String COLUMN_JSON_KEY = "column";
    public static final String CONST_JSON_KEY = "const";
    public static final String DATE_COLUMN_JSON_KEY = "dateColumn";
    public static final String DATE_FORMAT_JSON_KEY = "dateFormat";
    public static final String PREFIX_JSON_KEY = "prefix";
    public static final String DEFAULT_DATE_COLUMN = "@timestamp";

    /**
     * Stays null when dateFormat is empty, which turns the date field off.
     */
    protected SimpleDateFormat syslogDateFormat = null;
    /**
     * Maps lower-cased source column names to output keys. If two output keys name the same
     * column, the one put last wins.
     */
    protected JSONObject dynamicObj = new JSONObject();
    /**
     * Output keys with fixed string values, written after the column data.
     */
    protected JSONObject constObj = new JSONObject();
    /**
     * Output key for the formatted original date. null turns the date off.
     */
    protected String dateColumn = null;
    protected String constPrefix = null;

    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        boolean initOK = initResponse.isOK();
        if (!initOK)
            return initResponse;

        JSONObject conf = initRequest.getConf();
        try {
            // The configuration value is JSON text, not an object. Missing or unparsable text
            // fails init.
            Object configurationObj = conf.get("configuration");
            JSONObject advancedObj = null;
            if (configurationObj != null)
                try {
                    JSONParser parser = new JSONParser();
                    advancedObj = (JSONObject)parser.parse(configurationObj + "");
                } catch (ParseException e) {
                    advancedObj = null;
                }
            if (advancedObj == null) {
                this.log("Advanced obj is null for qradar transformer", LoggingLevel.ERROR, null, initRequest.getContext());
                return DataFlowComponentInitResponse.notOk();
            }

            JSONObject mappingObj = (JSONObject)advancedObj.get("mapping");
            if (mappingObj != null) {
                try {
                    // Each mapping entry is keyed by output key and holds either column or const.
                    // column wins over const, and an entry with neither is dropped. For example,
                    // key src.ip with column SrcIP stores srcip mapped to src.ip.
                    mappingObj.forEach((qRadarKey, v) -> {
                        JSONObject valObj = (JSONObject)v;
                        String zalmerioColumnName = (String)valObj.get("column");
                        if (PluginsUtil.isNotEmpty(zalmerioColumnName)) {
                            this.dynamicObj.put(zalmerioColumnName.toLowerCase(), qRadarKey);
                        } else {
                            String constVal = (String)valObj.get("const");
                            if (PluginsUtil.isNotEmpty(constVal)) this.constObj.put(qRadarKey, constVal);
                        }
                    });
                } catch (Exception e) {
                    initOK = false;
                    this.log("QRadar could not parse mapping json ", LoggingLevel.ERROR, e, initRequest.getContext());
                }
            }
            // An absent key means @timestamp, an empty string turns the date off, and any other
            // value is lower-cased.
            String dateColumn = (String)advancedObj.get("dateColumn");
            if (dateColumn == null) {
                this.dateColumn = "@timestamp";
            } else if (dateColumn.isEmpty()) {
                this.dateColumn = null;
            } else {
                this.dateColumn = dateColumn.toLowerCase();
            }
            // The default pattern gives an English month, the day and the time with a trailing
            // space, and no year.
            String dateFormat = (String)advancedObj.getOrDefault("dateFormat", "MMM dd HH:mm:ss ");
            if (PluginsUtil.isNotEmpty(dateFormat)) this.syslogDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            String constPrefix = (String)advancedObj.get("prefix");
            // The prefix is prepended to the whole message text. An empty prefix leaves it null.
            if (PluginsUtil.isNotEmpty(constPrefix)) this.constPrefix = constPrefix;

            return initResponse;
        } catch (Throwable t) {
            this.log("Could not initialize qradar transformer", LoggingLevel.ERROR, t, initRequest.getContext());
            return DataFlowComponentInitResponse.notOk();
        }
    }

    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
        DataFlowEvent event = request.getEvent();
        QRadarEvent qRadarEvent = new QRadarEvent();
        String message = event.getResult().toString();
        List<String> allColumnNames = dataExtractor.getAllColumnNames(event);
        for (String columnName : allColumnNames) {
            Object dataByColumnName = dataExtractor.getDataByColumnName(event, columnName);
            // Date values are written as Date.toString text, not in the dateFormat pattern.
            if (dataByColumnName instanceof Date) dataByColumnName = dataByColumnName.toString();

            updateQradarEventForOneColumn(qRadarEvent, columnName, dataByColumnName);
        }
        // origDate must be a Number of epoch milliseconds, or the date is skipped. Formatting uses
        // the JVM default time zone, so under UTC with the default pattern, 0 gives Jan 01
        // 00:00:00 with a trailing space.
        if (this.dateColumn != null && this.syslogDateFormat != null) {
            Object dateObj = dataExtractor.getOrigData(event).get("origDate");
            if (dateObj instanceof Number) {
                long origDate = ((Number)dateObj).longValue();
                String date = this.syslogDateFormat.format(Long.valueOf(origDate));
                qRadarEvent.add(this.dateColumn, date);
            }
        }
        // Constants go in after the columns and the date, so a constant overrides a mapped column
        // or the date when they use the same key.
        this.constObj.forEach((qRadarKey, constVal) -> qRadarEvent.add(qRadarKey + "", constVal + ""));
        updateWithExtsIfNeeded(dataExtractor, event, qRadarEvent);

        // after getting the qradarevent - convert it to correct message

        JSONObject messageObj = qRadarEvent.getMessageObj();
        if (messageObj != null) {
            String messageAsJsonString = messageObj.toJSONString();
            // Dotted keys become nested objects, so src.ip and src.port end up inside one src
            // object.
            message = JsonUnflattener.unflatten(messageAsJsonString);
        }
        if (this.constPrefix != null) message = this.constPrefix + message;
        event.setResult(message);
        return DataFlowApplyResponse.continueWithCloning(event);
    }

    /**
     * Adds an ext value only when the target is a QRadarEvent; any other object is ignored.
     */
    protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
        if (obj instanceof QRadarEvent) ((QRadarEvent)obj).add(extDisplayName, extValue);
    }

    /**
     * Columns match mappings without regard to case because both sides are lower-cased. Unmapped
     * columns are dropped, and a null value is written as the text null.
     */
    protected void updateQradarEventForOneColumn(QRadarEvent qRadarEvent, String columnName, Object dataByColumnName) {
        if (PluginsUtil.isEmpty(columnName)) return;
        columnName = columnName.toLowerCase();
        String qRadarKey = (String)this.dynamicObj.get(columnName);
        if (qRadarKey != null) qRadarEvent.add(qRadarKey, String.valueOf(dataByColumnName));
    }

    /**
     * Returns the same name as QRadarTransformer.
     */
    public String getName() {
        return "qradartrans";
    }
}
