/*
 * Substitutes text inside a dataflow event, configured from JSON when the component is
 * initialised. init reads the search text, a regex flag, the replacement and a comma-separated
 * column list, with the current field values as fallbacks. transform then rewrites either the
 * event's whole result or the named columns of its data object. It passes the event on through
 * continueWithCloning, unless the search text is empty, in which case it passes the event on
 * unchanged through continueWithoutCloning.
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowEventConsts;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowEventExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.json.simple.JSONObject;

public class ReplaceTransformer extends TransformDataFlowComponent
{
    public static final String REPLACE_JSON_KEY = "replace";
    public static final String IS_REGEX_JSON_KEY = "isRegex";
    public static final String WITH_JSON_KEY = "with";

    public static final String COLUMN_NAMES_JSON_KEY = "columnNames";
    public static final String REPLACE_DEFAULT = "";
    public static final String COLUMN_NAMES_DEFAULT = "";

    protected String replace = REPLACE_DEFAULT;
    protected boolean isRegex = false;
    protected String with = "";

    protected String columnNames = COLUMN_NAMES_DEFAULT;

    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest)
    {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        // If the parent init fails, the configuration is never read, so all fields keep their
        // defaults.
        if (!initResponse.isOK())
            return initResponse;

        JSONObject conf = initRequest.getConf();
        JsonConfHandler confHandler = new JsonConfHandler(conf);

        replace = confHandler.get(REPLACE_JSON_KEY, replace);
        isRegex = confHandler.get(IS_REGEX_JSON_KEY, isRegex);
        with = confHandler.get(WITH_JSON_KEY, with);
        columnNames = confHandler.get(COLUMN_NAMES_JSON_KEY, columnNames);

        return initResponse;
    }

    public String getName()
    {
        return "replace";
    }

    @SuppressWarnings("unchecked")
    public DataFlowApplyResponse transform(DataFlowApplyRequest request)
    {
        DataFlowEvent event = request.getEvent();

        // An empty search text means the step does nothing. A literal replace of "" would insert
        // the replacement between every character, so "ab" with "-" would become "-a-b-".
        if ("".equals(replace))
            return DataFlowApplyResponse.continueWithoutCloning(request.getEvent());

        // With no column list, the whole result is used. A non-null result of any type is turned
        // into a String through toString, so it is stored back as a String.
        if ("".equals(columnNames))
        {
            Object result = event.getResult();
            if (result != null)
            {
                String resultStr = result.toString();
                resultStr = doReplace(resultStr);
                event.setResult(resultStr);
            }
        }
        else
        {
            JSONObject eventData = DefaultDataFlowEventExtractor.getJsonObject(DataFlowEventConsts.EVENT_DATA, event.getData());
            // "a, b" yields the keys "a" and "b" after trimming. Columns that are absent or null
            // are skipped, and a null data object changes nothing.
            for (String columnName : columnNames.split(","))
            {
                Object value = eventData == null ? null : eventData.get(columnName.trim());
                if (value != null)
                    eventData.put(columnName.trim(), doReplace(value.toString()));
            }
        }

        return DataFlowApplyResponse.continueWithCloning(request.getEvent());
    }

    private String doReplace(String base)
    {
        // In regex mode, replace is a pattern and with may use group references such as $1. A
        // malformed pattern throws only here, at transform time, not during init.
        if (isRegex)
            base = base.replaceAll(replace, with);
        else
            base = base.replace(replace, with);
        return base;
    }
}
