/*
 * Rewrites each dataflow event's result into a CEF line. init runs the base initialization, parses
 * the "configuration" entry into a CefConfig, reads three boolean flags from the top-level
 * configuration, and installs any escape overrides on a fresh CefFormatter. transform seeds a
 * CefEvent from the event's exts and overrides header fields from configured items. It then adds
 * extensions in a fixed order: header values if flagged, configured extensions, all columns if
 * flagged, and the original result if flagged, followed by whatever updateWithExtsIfNeeded adds.
 * Finally it formats the event. The header map, extension list, flags and formatter are set in
 * init and only read by transform.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CefTransformer extends TransformDataFlowComponent {
    
    /**
     * Flag keys are read from the top-level conf, not from the parsed configuration object.
     */
    public static final String ADD_ORIGINAL_EVENT_JSON_KEY = "addOriginalEvent";
    public static final String ADD_CEF_HEADER_TO_EXTENSION_JSON_KEY = "addCefHeadersToExtension";
    public static final String ADD_ALL_COLUMNS_TO_EXTENSION_JSON_KEY = "addAllColumnsAsExtensions";
    
    /**
     * Shared mapper that binds the configuration JSON to CefConfig.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    protected CefFormatter formatter = new CefFormatter();
    
    /**
     * When set, the event result as it was before this transform is added as the extension named
     * original.
     */
    protected boolean addOriginalEvent = false;
    
    /**
     * When set, each resolved header value is also added as an extension under its lowercase
     * header name.
     */
    protected boolean addCefHeadersToExtension = false;
    /**
     * When set, every column the extractor lists is added as an extension, with null data written
     * as an empty string.
     */
    protected boolean addAllColumnsAsExtensions = false;
    
    /**
     * Keys are lowercase CefHeaderField names such as severity; keys that match no constant are
     * never read.
     */
    protected Map<String, CefAbstractItem> cefHeadersNameVsCefItem = new HashMap<>();
    
    protected List<CefAbstractItem> cefItemExtensions = new ArrayList<>();
    
    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        // Base initialization runs first, and a failed base response is returned unchanged,
        // skipping all CEF setup.
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        boolean initOk = initResponse.isOK();
        
        if (!initOk) {
            return initResponse;
        }
        
        JSONObject conf = initRequest.getConf();
        
        try {
            
            // The entry is turned into text and parsed again, so it may be stored either as a JSON
            // string or as an object; text that does not parse counts as missing, and init fails.
            Object configurationObj = conf.get("configuration");
            JSONObject advancedObj = null;
            if (configurationObj != null) {
                try {
                    JSONParser parser = new JSONParser();
                    // Valid JSON that is not an object fails this cast and is handled by the outer
                    // catch, which also returns notOk.
                    advancedObj = (JSONObject) parser.parse(String.valueOf(configurationObj));
                } catch (ParseException e) {
                    advancedObj = null;
                }
            }
            
            if (advancedObj == null) {
                log("Advanced obj is null for cef transformer", LoggingLevel.ERROR, null, initRequest.getContext());
                return DataFlowComponentInitResponse.notOk();
            }
            
            
           JsonConfHandler configurationHandler = new JsonConfHandler(conf);
            
            addOriginalEvent = configurationHandler.get(ADD_ORIGINAL_EVENT_JSON_KEY, addOriginalEvent);
            addCefHeadersToExtension = configurationHandler.get(ADD_CEF_HEADER_TO_EXTENSION_JSON_KEY, addCefHeadersToExtension);
            addAllColumnsAsExtensions = configurationHandler.get(ADD_ALL_COLUMNS_TO_EXTENSION_JSON_KEY, addAllColumnsAsExtensions);
            
            // A new formatter on each init keeps escape overrides from an earlier init from
            // carrying over.
            formatter = new CefFormatter();
            
            // The json-simple object is written back to text so Jackson can bind it; missing
            // headers or extensions sections leave the empty collections that CefConfig starts
            // with.
            CefConfig cefConfig = OBJECT_MAPPER.readValue(advancedObj.toJSONString(), CefConfig.class);
            cefHeadersNameVsCefItem = cefConfig.getHeaders();
            cefItemExtensions = cefConfig.getExtensions();
            HashMap<String, String> escapes = cefConfig.getEscapes();
            
            if (escapes != null && !escapes.isEmpty()) {
                // Overrides replace the whole default escape table, so characters that are not
                // listed stop being escaped. Each key contributes only its first character: an
                // empty key throws, and two keys that share a first character make toMap throw.
                // Either case makes init fail through the catch below.
                formatter.setValueEscapeCharToString(escapes.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey().charAt(0), entry -> entry.getValue())));
            }
            
            return initResponse;
            
        } catch (Throwable t) {
            
            // Any failure, including Jackson binding errors, is logged and reported as notOk
            // instead of propagating.
            log("Could not initialize cef transformer", LoggingLevel.ERROR, t, initRequest.getContext());
            return DataFlowComponentInitResponse.notOk();
        }
        
        
    }
    
    @Override
    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
        DataFlowEvent event = request.getEvent();
        
        
        // exts supplies defaults that the configured header items below can override.
        JSONObject exts = dataExtractor.getExts(event);
        
        CefEvent cefEvent = new CefEvent();
        String lbmId = (String) exts.get("ext.log id");
        String lbmName = (String) exts.get("ext.log");
        String apptag = (String) exts.get("ext.apptag");
        cefEvent.setId(lbmId);
        cefEvent.setName(lbmName);
        // Vendor defaults to the same text as name, and product falls back to it when apptag is
        // empty.
        cefEvent.setVendor(lbmName);
        cefEvent.setProduct(PluginsUtil.isEmpty(apptag) ? lbmName : apptag);
        

        //check fields that are configured in configuration
        for (CefHeaderField cefHeaderField : CefHeaderField.values()) {
            // For example, SEVERITY becomes the key severity.
            String key = cefHeaderField.name().toLowerCase();
            CefAbstractItem cefItem = cefHeadersNameVsCefItem.get(key);
            if (cefItem != null) {
                String value = cefItem.getResult(dataExtractor, event);
                switch (cefHeaderField) {
                    case ID:
                        cefEvent.setId(value);
                        break;
                    case NAME:
                        cefEvent.setName(value);
                        break;
                    case VENDOR:
                        cefEvent.setVendor(value);
                        break;
                    case PRODUCT:
                        cefEvent.setProduct(value);
                        break;
                    case VERSION:
                        cefEvent.setVersion(value);
                        break;
                    case SEVERITY:
                        try {
                            // Text that does not parse, or a null value, is ignored and the
                            // CefEvent keeps whatever severity it already holds; for example, 7
                            // with spaces around it gives 7, while high is skipped.
                            cefEvent.setSeverity(Integer.parseInt(value.trim()));
                        } catch (Exception e) {
                        }
                        break;
                    case HEADER:
                        // A non-empty header here makes the formatter ignore the other header
                        // fields.
                        cefEvent.setHeader(value);
                        break;
                    case CEFVERSION:
                        try {
                            // Uses the same lenient parsing as severity.
                            cefEvent.setFormatVersion(Integer.parseInt(value.trim()));
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break; //ignore...
                }
                
                if (addCefHeadersToExtension) {
                    // The raw resolved text is added even when its numeric parse above failed.
                    cefEvent.addExtension(key, value);
                }
            }
        }
        
        // Each configured extension is resolved for this event and added under its own extension
        // name.
        cefItemExtensions.forEach(item -> cefEvent.addExtension(item.getExtension(), item.getResult(dataExtractor, event)));
        
        if (addAllColumnsAsExtensions) {
            dataExtractor.getAllColumnNames(event).forEach(colName -> {
                Object dataByColumnName = dataExtractor.getDataByColumnName(event, colName);
                if (dataByColumnName == null) dataByColumnName = "";
                cefEvent.addExtension(colName, String.valueOf(dataByColumnName));
            });
        }
        
        // Captured before setResult below overwrites it, so original holds the content from before
        // the transform.
        String message = event.getResult().toString();
        if (addOriginalEvent) {
            cefEvent.addExtension("original", message);
        }
        
        
        updateWithExtsIfNeeded(dataExtractor, event, cefEvent);
        
        
        // Formatting comes last, so every extension added above is included.
        message = formatter.format(cefEvent);
        
        event.setResult(message);
        
        return DataFlowApplyResponse.continueWithCloning(event);
    }
    
    
    /**
     * Adds one ext as an extension when the target is a CefEvent; any other object is left
     * untouched.
     */
    protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
        if (obj instanceof CefEvent) {
            CefEvent cefEvent = (CefEvent) obj;
            cefEvent.addExtension(extDisplayName, extValue);
        }
    }
    
    @Override
    public String getName() {
        return "ceftrans";
    }
    
    /**
     * Builds a CefConfig from a flat sample mapping and prints it as JSON. Every header becomes a
     * fixed-value item, a non-empty extension string becomes a column name, and an empty one
     * becomes a fixed empty value.
     */
    public static void main1(String[] args) throws JsonProcessingException, ParseException {
        String orig = "{ \t\"headers\": { \t\t\"vendor\": \"cef device vendor\", \t\t\"product\": \"cef device product\", \t\t\"version\": \"cef device version\", \t\t\"id\": \"cef id\", \t\t\"name\": \"cef name1\", \t\t\"severity\": \"cef severity\", \t\t\"cefversion\": \"cef format version\", \t\t\"header\": \"\" \t}, \t\"extensions\": { \t\t\"app\": \"Microsoft\", \t\t\"cat\": \"Type\", \t\t\"cn1\": \"Logon Type Code\", \t\t\"cn2\": \"\", \t\t\"cs1\": \"\", \t\t\"cs4\": \"Type\", \t\t\"cs5\": \"\", \t\t\"cs6\": \"Object Name\", \t\t\"destinationServiceName\": \"\", \t\t\"deviceFacility\": \"Security\", \t\t\"dhost\": \"\", \t\t\"dntdom\": \"\", \t\t\"dpriv\": \"\", \t\t\"dproc\": \"\", \t\t\"dpt\": \"\", \t\t\"dst\": \"Destination Address\", \t\t\"duid\": \"\", \t\t\"duser\": \"Object Name\", \t\t\"dvchost\": \"\", \t\t\"externalId\": \"Event\", \t\t\"fileId\": \"Handle ID\", \t\t\"filePath\": \"\", \t\t\"filePermission\": \"\", \t\t\"fileType\": \"Object Type\", \t\t\"fname\": \"Object Name\", \t\t\"msg\": \"Description\", \t\t\"outcome\": \"Category Description/Sub Category\", \t\t\"reason\": \"Failure Status Code\", \t\t\"rt\": \"Date\", \t\t\"shost\": \"Computer\", \t\t\"sntdom\": \"Account Domain\", \t\t\"sproc\": \"\", \t\t\"spt\": \"\", \t\t\"src\": \"Source Address\", \t\t\"suid\": \"Logon ID\", \t\t\"suser\": \"Account Name\" \t} }";
        
        JSONObject parsed = (JSONObject) new JSONParser().parse(orig);
        
        JSONObject headers = (JSONObject) parsed.get("headers");
        
        CefConfig cefConfig = new CefConfig();
        
        for (Object key : headers.keySet()) {
            CefItem cefItem = new CefItem();
            cefItem.value = String.valueOf(headers.get(key));
            cefConfig.headers.put(String.valueOf(key), cefItem);
        }
        
        JSONObject extensions = (JSONObject) parsed.get("extensions");
        for (Object key : extensions.keySet()) {
            CefItem cefItem = new CefItem();
            String value = (String) extensions.get(key);
            if (PluginsUtil.isNotEmpty(value)) {
                // The field is set directly, bypassing setColumn, so columnType stays COLUMN.
                cefItem.column = value;
            } else {
                cefItem.value = value;
            }
            cefItem.setExtension(String.valueOf(key));
            cefConfig.extensions.add(cefItem);
        }
        
        // Changing the inclusion setting on the shared mapper drops null fields here and in any
        // later use of that mapper.
        System.out.println(OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(cefConfig));
    }
    
}
