/*
 * Renders all columns of an event as one delimited line and stores it as the event result. init
 * reads the separators, affixes, key and null options, the naming mode and an optional JSON
 * replace map into fields. transform then asks the context's data extractor for column names and
 * values, and writes the prefix, any extensions, each value with its optional key and surrounding
 * text, then the suffix. In ftypes mode keys are renamed through the event's ftypes mapping.
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DelimitedTransformer extends TransformDataFlowComponent {

    public static final String DELIM_JSON_KEY = "delim";
    public static final String KEY_VAL_DELIM_JSON_KEY = "keyValDelim";
    public static final String INCLUDE_KEYS_JSON_KEY = "includeKeys";
    public static final String INCLUDE_NULLS_JSON_KEY = "includeNulls";
    public static final String DELIMITED_STRUCTURE_TYPE_JSON_KEY = "delimitedStructureType";
    public static final String PREFIX_JSON_KEY = "prefix";
    public static final String SUFFIX_JSON_KEY = "suffix";
    public static final String PRE_VALUE_JSON_KEY = "preValue";
    public static final String POST_VALUE_JSON_KEY = "postValue";
    protected static final String FTYPE_PREFIX = "ftype.";
    public static final String VALUE_REPLACE_MAP_JSON_KEY = "valueReplaceMap";

    protected String delim = ",";
    protected String keyValDelim = "=";
    protected boolean includeKeys = false;
    protected boolean includeNulls = true;
    /**
     * Until init runs this resolves to FieldNames, since the empty string is not a known type.
     */
    protected DelimitedStructureType delimitedStructureType = DelimitedStructureType.fromString("");
    protected String prefix = "";
    protected String suffix = "";
    protected String preVal = "";
    protected String postVal = "";
    /**
     * Stays null unless init parses a non-empty JSON object; transform skips replacement while it
     * is null.
     */
    protected Map<String, String> valueReplaceMap = null;

    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        if (!initResponse.isOK()) {
            return initResponse;
        }
        JSONObject conf = initRequest.getConf();
        JsonConfHandler confHandler = new JsonConfHandler(conf);
        delim = confHandler.get(DELIM_JSON_KEY, delim);
        keyValDelim = confHandler.get(KEY_VAL_DELIM_JSON_KEY, keyValDelim);
        includeKeys = confHandler.get(INCLUDE_KEYS_JSON_KEY, includeKeys);
        includeNulls = confHandler.get(INCLUDE_NULLS_JSON_KEY, includeNulls);
        // Read straight from the JSON, so a missing key becomes the text null, which falls back to
        // FieldNames like any unknown value.
        delimitedStructureType = DelimitedStructureType.fromString(String.valueOf(conf.get(DELIMITED_STRUCTURE_TYPE_JSON_KEY)));
        prefix = confHandler.get(PREFIX_JSON_KEY, prefix);
        suffix = confHandler.get(SUFFIX_JSON_KEY, suffix);
        preVal = confHandler.get(PRE_VALUE_JSON_KEY, preVal);
        postVal = confHandler.get(POST_VALUE_JSON_KEY, postVal);
        try {
            // The setting is a string holding a JSON object such as {"a":"b"}; keys and values are
            // stored as their string forms, and a non-object or empty object leaves the map null.
            String valueReplaceMapStr = confHandler.get(VALUE_REPLACE_MAP_JSON_KEY, null);
            if (valueReplaceMapStr != null) {
                Object valueReplaceMapObj = new JSONParser().parse(valueReplaceMapStr);
                if (valueReplaceMapObj instanceof JSONObject valueReplaceMapJsonObj && !valueReplaceMapJsonObj.isEmpty()) {
                    valueReplaceMap = new HashMap<>();
                    valueReplaceMapJsonObj.forEach(
                            (k, v) -> valueReplaceMap.put(String.valueOf(k), String.valueOf(v))
                    );
                }
            }
        } catch (Exception exception) {
            // an unparsable replace map is ignored
        }
        return initResponse;
    }

    public String getName() {
        return "delimited";
    }

    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();

        DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();


        Map<String, String> colNameToFtype = null;
        boolean useFtypeNames = delimitedStructureType == DelimitedStructureType.Ftypes;
        if (useFtypeNames) {
            // The ftypes object maps ftype.<name> keys to column names and is inverted here so a
            // column can be looked up; {"ftype.ip":"col3"} gives col3 to ip. Empty keys are
            // skipped, and if two keys name the same column the one iterated last wins.
            JSONObject ftypes = dataExtractor.getFtypes(event);
            if (ftypes != null) {
                colNameToFtype = new HashMap<>();
                for (Object entryObj : ftypes.entrySet()) {
                    if (entryObj instanceof Map.Entry<?, ?> entry) {
                        String keyWithoutPrefix = String.valueOf(entry.getKey());
                        if (PluginsUtil.isNotEmpty(keyWithoutPrefix)) {
                            if (keyWithoutPrefix.startsWith(FTYPE_PREFIX)) {
                                keyWithoutPrefix = keyWithoutPrefix.substring(FTYPE_PREFIX.length());
                            }
                            colNameToFtype.put(String.valueOf(entry.getValue()), keyWithoutPrefix);
                        }
                    }
                }
            }
        }


        StringBuilder result = new StringBuilder(prefix);
        // updateWithExtsIfNeeded gets the builder right after the prefix, so anything it adds
        // comes before the first column.
        updateWithExtsIfNeeded(dataExtractor, event, result);
        List<String> allColumnNames = dataExtractor.getAllColumnNames(event);
        // appended counts written values so the delimiter goes before every value but the first,
        // and skipped nulls leave no empty slot; a=1, b=null, c=3 gives 1,3 with includeNulls
        // false and 1,null,3 with it true.
        int appended = 0;
        for (int i = 0; i < allColumnNames.size(); i++) {
            String columnName = allColumnNames.get(i);
            Object dataByColumnName = dataExtractor.getDataByColumnName(event, columnName);
            if (dataByColumnName != null || includeNulls) {
                if (appended++ > 0) {
                    result.append(delim);
                }
                if (includeKeys) {
                    // Only in ftypes mode with a mapping built; columns without a non-empty ftype
                    // name keep their own name.
                    if (useFtypeNames && colNameToFtype != null) {
                        String ftypeName = colNameToFtype.get(columnName);
                        if (ftypeName != null && !ftypeName.isEmpty()) {
                            columnName = ftypeName;
                        }
                    }
                    result.append(columnName).append(keyValDelim);
                }
                String dataByColumnNameStr = String.valueOf(dataByColumnName);
                if (valueReplaceMap != null) {
                    // Each replacement runs on the output of the previous one in HashMap order, so
                    // overlapping keys can give order-dependent results; {"a":"b"} turns cat into
                    // cbt.
                    for (Map.Entry<String, String> entry : valueReplaceMap.entrySet()) {
                        dataByColumnNameStr = dataByColumnNameStr.replace(entry.getKey(), entry.getValue());
                    }
                }
                result.append(preVal).append(dataByColumnNameStr).append(postVal);
            }
        }

        // Example with prefix [, suffix ], includeKeys true and the other defaults: columns x=1
        // and y=2 yield [x=1,y=2].
        result.append(suffix);
        event.setResult(result.toString());
        return DataFlowApplyResponse.continueWithCloning(event);
    }

    /**
     * Appends one extension as its value, or name=value when keys are included, always followed by
     * delim so the first column after it stays separated, as in host=h1,. Anything but a
     * StringBuilder is ignored.
     */
    protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
        if (obj instanceof StringBuilder) {
            StringBuilder result = (StringBuilder) obj;
            if (includeKeys) {
                result.append(extDisplayName).append(keyValDelim);
            }
            result.append(extValue).append(delim);
        }
    }

    /**
     * Naming mode for keys: fieldNames keeps column names, while ftypes renames them through the
     * event's ftypes.
     */
    protected enum DelimitedStructureType {

        FieldNames("fieldNames"), Ftypes("ftypes");

        private final String type;

        DelimitedStructureType(String type) {
            this.type = type;
        }

        /**
         * Maps a config string to its constant, built once when the enum loads; a duplicate type
         * string would fail class initialization.
         */
        private static final Map<String, DelimitedStructureType> inverseMap;

        static {
            Map<String, DelimitedStructureType> map = new HashMap<>();
            for (DelimitedStructureType value : DelimitedStructureType.values()) {
                if (map.put(value.type, value) != null) {
                    throw new IllegalStateException("Duplicate key");
                }
            }
            inverseMap = map;
        }

        /**
         * Unknown or null strings yield FieldNames rather than failing.
         */
        public static DelimitedStructureType fromString(String type) {
            return inverseMap.getOrDefault(type, FieldNames);
        }
    }

}
