/*
 * Enriches telemetry log records carried as JSON text. When the record's loggerName is
 * "TelemetryLogForwarder", the message's attributes gain readable source and destination node
 * names from the address book. The message also gains event or metric type and name fields, each
 * resolved through one of up to four mapping tables. Those tables are built in init from
 * configured relative paths, each backed by a user file and a system defaults file.
 * extractCurrentData checks and parses the text, then updateJsonObject edits the nested message
 * and getCurrentData looks up a scope-qualified identifier before the bare key; any other input
 * comes back unchanged.
 */
package zalmerio.eye.telemetry.listener.hadnler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;

import lombok.Getter;
import lombok.Setter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionMapping;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.StringUtil;

/**
 * Registers this class with Jackson under the polymorphic type name "otlp".
 */
@JsonSubTypes({
		@JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionOTLP.class, name="otlp")
	})
public class GeneralListenerRecordHandlerExtractionOTLP extends GeneralListenerRecordHandlerExtractionCustom {

	// Created lazily on the first record that looks like a JSON object; JsonIgnore keeps this
	// runtime state, like the built mappings below, out of serialization.
	@JsonIgnore
	protected JSONParser 	jsonParser;
	
	@JsonIgnore
	protected GeneralListenerRecordHandlerExtractionMapping metricTypeMapping = null;
	
	@JsonIgnore
	protected GeneralListenerRecordHandlerExtractionMapping metricNameMapping = null;
	
	@JsonIgnore
	protected GeneralListenerRecordHandlerExtractionMapping eventTypeMapping = null;
	
	@JsonIgnore
	protected GeneralListenerRecordHandlerExtractionMapping eventNameMapping = null;
	
	// Relative mapping path; when null or empty, init leaves the matching mapping null and the
	// field is never added to messages.
	@Setter
	@Getter
	protected String metricTypePath	= null;

	@Setter
	@Getter
	protected String metricNamePath	= null;
	
	@Setter
	@Getter
	protected String eventTypePath	= null;

	@Setter
	@Getter
	protected String eventNamePath	= null;

	public GeneralListenerRecordHandlerExtractionOTLP() {
		super();
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
		super.init(request);
        // Each mapping stays null for an empty path, which updateJsonObject reads as "skip this
        // output field".
        metricTypeMapping 	= getMappingByPath(request, metricTypePath);
        metricNameMapping 	= getMappingByPath(request, metricNamePath);
        eventTypeMapping 	= getMappingByPath(request, eventTypePath);
        eventNameMapping 	= getMappingByPath(request, eventNamePath);
	}
	
	@JsonIgnore
	protected GeneralListenerRecordHandlerExtractionMapping getMappingByPath(GeneralListenerRecordHandlerInfoInitRequest request, String path) {
        GeneralListenerRecordHandlerExtractionMapping result = null;	
        // For path "otlp/types" the mapping reads "conf/listeners/handlers/user/otlp/types" with
        // defaults from "conf/listeners/handlers/system/otlp/types".
        if (StringUtil.isNotEmpty(path)) {
			result = new GeneralListenerRecordHandlerExtractionMapping();
			result.setMappingPath("conf/listeners/handlers/user/"+path);
			result.setDefaultsMappingPath("conf/listeners/handlers/system/"+path);
			result.init(request);
        }
		return result;
	}
	
	/*
	json format (extraction data) is:
	{
	"loggerName":"TelemetryLogForwarder",
	"message":{}
	}
	
	*/
	@Override
	public String extractCurrentData (GeneralListenerHandlerData data, final String extractedData) {
		if (extractedData == null)
			return extractedData;
		String json = extractedData.trim();
		// A cheap shape check before parsing: text that does not start with { and end with } after
		// trimming is returned as given, untrimmed.
		if  ((json.length() == 0) || !json.startsWith("{") || !json.endsWith("}"))
			return extractedData;
		// Builds the mappings with an empty request if the handler is used before an explicit
		// init.
		if (!initialiazed)
			init(new GeneralListenerRecordHandlerInfoInitRequest());
		if (jsonParser == null) {
			jsonParser = new JSONParser();
		}
		String result=extractedData;
		JSONObject jsonObj = null;		
		try {
			jsonObj = (JSONObject)jsonParser.parse(json);
		} catch (Exception e) {
			// A parse failure is logged and the original input is passed through rather than
			// dropped.
			log.error("Failed to parse json string " + json, e);
			return result;
		}
		if (jsonObj==null)
			return result;
		Object loggerName = jsonObj.get("loggerName");
		// The record is touched only when loggerName equals exactly "TelemetryLogForwarder"; any
		// other value, including a non-string one, leaves the input as it was.
		if ((loggerName == null) || !loggerName.equals("TelemetryLogForwarder"))
			return result;
		// The result is re-serialized from the parsed object, so the input's whitespace and key
		// order are not kept.
		return updateJsonObject(data, jsonObj);
	}

	protected String updateJsonObject (GeneralListenerHandlerData data, JSONObject jsonObj) {
        // Keeps the outer object, because the nested message is edited in place and the edits show
        // up when the outer object is serialized.
        JSONObject result = jsonObj;
		jsonObj =  (JSONObject)jsonObj.get("message");
		if (jsonObj != null) {
			JSONObject attr = (JSONObject) jsonObj.get("attributes");
			if (attr != null) {
				String sourceId = (String) attr.get("sourceNodeId");
				if (sourceId != null) {
					// An id with no matching account falls back to the id itself, so a name field
					// is always added next to each id found.
					Account acc = AddressBook.getInstance().getAccountById(sourceId);
					if (acc != null)
						attr.put("sourceNodeName", acc.getAccountName());
					else 
						attr.put("sourceNodeName", sourceId);
				} 
				String targetId = (String) attr.get("destinationNodeId");
				if (targetId != null) {
					Account acc = AddressBook.getInstance().getAccountById(targetId);
					if (acc != null)
						attr.put("destinationNodeName", acc.getAccountName());
					else 
						attr.put("destinationNodeName", targetId);
				} 
			}
			String metric = (String)jsonObj.get("metric");
			String event = (String)jsonObj.get("event");
			JSONObject attributes = (JSONObject)jsonObj.get("attributes");
			String scope = (attributes==null) ? null : (String)attributes.get("scope");
			// Event wins: a message with both event and metric gets only the event fields, and one
			// with neither still goes through the metric branch.
			if (event != null) {
				String identifier = null;
				if (StringUtil.isNotEmpty(scope)) {
					// For scope "http" and event "request" the identifier is "http.request";
					// without a scope only the bare name is looked up.
					identifier 	=  scope + "." + event;
				}
				if (eventTypeMapping != null) {
					String type = getCurrentData(eventTypeMapping, data, event, identifier);
					// A missing lookup is stored as "", so the field is present whenever its
					// mapping is configured.
					jsonObj.put("eventType", type==null ? "" : type);
				}
				if (eventNameMapping != null) {
					String name = getCurrentData(eventNameMapping, data, event, identifier);
					jsonObj.put("eventName", name==null ? "" : name);
				}
			} else {
				String identifier = null;
				if (StringUtil.isNotEmpty(scope)) {
					identifier 	=  scope + "." + metric;
				}
				if (metricTypeMapping != null) {
					String metricType = getCurrentData(metricTypeMapping, data, metric, identifier);
					jsonObj.put("metricType", metricType==null ? "" : metricType);
				}
				if (metricNameMapping != null) {
					String metricName = getCurrentData(metricNameMapping, data, metric, identifier);
					jsonObj.put("metricName", metricName==null ? "" : metricName);
				}
			}
		}
		return result.toJSONString();
	}

	protected  String getCurrentData(GeneralListenerRecordHandlerExtractionMapping mapping, GeneralListenerHandlerData data, String key, String identifier) {
		String result = null;
		// A result equal to the identifier counts as no match. For example, if "http.request"
		// yields "http.request", the lookup falls back to the key "request".
		if (StringUtil.isNotEmpty(identifier)) {
			result = mapping.extractCurrentData(data, identifier);
			if ((result != null) && result.equals(identifier))
				result = null;
		}
		if (result == null)
			result = mapping.extractCurrentData(data, key);
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		GeneralListenerRecordHandlerExtractionOTLP result = (GeneralListenerRecordHandlerExtractionOTLP)super.clone();
		if (metricTypeMapping != null)
			result.metricTypeMapping = (GeneralListenerRecordHandlerExtractionMapping)metricTypeMapping.clone();
		if (metricNameMapping != null)
			result.metricNameMapping = (GeneralListenerRecordHandlerExtractionMapping)metricNameMapping.clone();
		return result;
	}
}
