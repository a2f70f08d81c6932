/*
 * Builds a webhook payload by copying values from an incoming message into a flat template and
 * then nesting the result with JsonUnflattener. merge reads each plugin config entry as a
 * MessageTypeInfo. It fetches the named value from the message by its "->"-separated path, applies
 * the prefix, postfix and character replacements, and stores the value under the entry's jsonPath.
 * Entries flagged ignoreInMerge are skipped by merge; addAfterMergeData handles them instead by
 * writing the data member's routing key into an existing message. Two helpers read and write JSON
 * files.
 */
package com.zalmerio.plugins.impl.webhook.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.exception.PluginMissingPropertyException;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.messages.CharEncodeType;
import com.zalmerio.plugins.common.messages.MessageTypeInfo;
import com.zalmerio.plugins.impl.webhook.pojo.WebhookDataMember;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class WebhookUtils {
	
	public static String JSON_PATH_SEPARATOR = "->";
	public static String ALERT_DEFINITION_KEY = "alertDefinition";
	
	public static void main(String[] args) {
		// Example: "aa*aa*" prints as "aa%2Aaa%2A".
		String s = "aa*aa*".replace("*", "%2A");
		System.out.println(s);
	}
	
	public static JSONObject merge(JSONObject template, JSONObject zalmerioMsg, JSONObject pluginConf, ZalmeRioLogger log) throws PluginException {
		ObjectMapper mapper = new ObjectMapper();
		
		Set<String> pluginConfKeys = pluginConf.keySet();
		
		String flattenCustomFieldsStr = null;
		
		for (String pluginConfKey : pluginConfKeys) {
			Object confObj = pluginConf.get(pluginConfKey);
			if (confObj != null) {
				// Jackson maps the raw config value onto MessageTypeInfo, so each entry must have
				// a shape that class accepts or convertValue throws.
				MessageTypeInfo info = mapper.convertValue(confObj, MessageTypeInfo.class);
				if (info.isIgnoreInMerge()) {
					continue;
				}
				String zalmerioKey = info.getZalmerioKey();
				
				// The customFields value is JSON text. Only its alertDefinition object is used,
				// flattened, and kept until after the loop. If several entries name customFields,
				// the last one parsed wins.
				if ("customFields".equals(zalmerioKey)) {
					String customFieldsStr = (String)getNestedValueFromJsonObj(zalmerioMsg, zalmerioKey);
					// Prefix, postfix and replacements are applied before parsing, so they become
					// part of the JSON text being parsed.
					customFieldsStr = (String)formatAndEscapeValueWithPrefixAndPostfix(info, customFieldsStr);
					if (customFieldsStr != null && customFieldsStr.length() > 0) {
						try {
							
							JSONObject parsedJson = (JSONObject)new org.json.simple.parser.JSONParser().parse(customFieldsStr);
						
							if (parsedJson != null) {
								JSONObject alertDefinition = (JSONObject)parsedJson.get(ALERT_DEFINITION_KEY);
								if (alertDefinition != null) {
									
									String parsedCustomFields = alertDefinition.toString();
									if (parsedCustomFields != null) {
										flattenCustomFieldsStr = JsonFlattener.flatten(parsedCustomFields);
									}
								}
							}
						} catch (Exception e) {
							if (log != null) {
								log.error("Unable to parse custom fields in monitor alert", e);
							}
						}

					}
				} else {

					Object zalmerioMsgObj = getNestedValueFromJsonObj(zalmerioMsg, zalmerioKey);
					if (zalmerioMsgObj != null) {
						String jsonPath = info.getJsonPath();
						if (jsonPath != null) {
							String actualValue = (String)formatAndEscapeValueWithPrefixAndPostfix(info, zalmerioMsgObj);
	
							// The key is the raw jsonPath string; any nesting happens only in the
							// unflatten step at the end.
							template.put(jsonPath, actualValue);
						}
					} else if (info.isRequired()) {
						throw new PluginMissingPropertyException(pluginConfKey);
					}
				}

			}
		}
		
		JSONObject customFieldsJson = null;

		if (flattenCustomFieldsStr != null && flattenCustomFieldsStr.length() > 0) {
			try {
				customFieldsJson = (JSONObject)new org.json.simple.parser.JSONParser().parse(flattenCustomFieldsStr);
				if (customFieldsJson != null) {
					// This runs after the loop, so flattened custom fields overwrite template
					// entries that have the same flat key.
					template.putAll(customFieldsJson);
				}
			} catch (ParseException e) {

				if (log != null) {
					log.error("Unable to parse flat custom fields json in monitor alert", e);
				}
			}
		}
		// Round-trips through a string because the unflattener works on JSON text; the parsed
		// result is a new object, not the template.
		String unflattenedJsonStr = JsonUnflattener.unflatten(template.toJSONString());

		try {
			JSONObject unflattenedJson = (JSONObject)new JSONParser().parse(unflattenedJsonStr);
			return unflattenedJson;
		} catch (ParseException e) {
			throw new PluginException("could not unflatten json", e);
		}
	}
	
	private static Object getNestedValueFromJsonObj(JSONObject jsonObject, String pathToValue) throws PluginException {
		// Example: "a->b->c" splits to [a, b, c]. drillIntoJson returns the object at a.b, and "c"
		// is read from it. A single segment reads straight from jsonObject.
		String[] jsonPathInZalmerioMsg = pathToValue.split(JSON_PATH_SEPARATOR);
		JSONObject tempJsonObject = drillIntoJson(jsonObject, jsonPathInZalmerioMsg);
		// drillIntoJson returns null when the last intermediate key is absent, which counts here
		// as a missing value.
		if (tempJsonObject == null) {
			return null;
		}
		
		return tempJsonObject.get(jsonPathInZalmerioMsg[jsonPathInZalmerioMsg.length -1]);
	}

	public static void addAfterMergeData(JSONObject message, JSONObject pluginConf, WebhookDataMember dataMember) throws PluginException {
		ObjectMapper mapper = new ObjectMapper();
		
		Set<String> pluginConfKeys = pluginConf.keySet();
		
		for (String pluginConfKey : pluginConfKeys) {
			Object confObj = pluginConf.get(pluginConfKey);
			if (confObj != null) {
				MessageTypeInfo info = mapper.convertValue(confObj, MessageTypeInfo.class);
				if (!info.isIgnoreInMerge()) {
					continue;
				} else {
					String routingKey = dataMember.getRoutingKey();
					if (routingKey == null) {
						throw new PluginMissingPropertyException("no routingKey in dataMember");
					}
					// Unlike merge, the jsonPath here is walked into the message's real nested
					// objects, and the routing key replaces the value at the last segment.
					String[] jsonPath = info.getJsonPath().split(JSON_PATH_SEPARATOR);
					JSONObject tempJsonObject = drillIntoJson(message, jsonPath);
					tempJsonObject.put(jsonPath[jsonPath.length - 1], routingKey);
				}
			}
		}
	}
	
	private static String formatAndEscapeValueWithPrefixAndPostfix(MessageTypeInfo info, Object zalmerioMsgObj) {
		if (zalmerioMsgObj == null) {
			return null;
		}
		String prefix = info.getPrefix() == null ? "" : info.getPrefix();
		String postfix = info.getPostfix() == null ? "" : info.getPostfix();
		
		// Example: prefix "id-", value 42, no postfix gives "id-42".
		String res = prefix + zalmerioMsgObj.toString() + postfix;
		
		try {
			if (info.getCharsToEncode() != null) {
				for (CharEncodeType charEncodeType : info.getCharsToEncode()) {
					// Replacements run in list order, each on the output of the one before, so a
					// later pair can change text inserted by an earlier pair.
					res = res.replace(charEncodeType.getFrom(), charEncodeType.getTo());
				}
			}
		} catch (Exception e) {
			// nothing to do, just return the result as encoded so far
		}
		
		return res;
	}
	
	private static JSONObject drillIntoJson(JSONObject jsonObject, String jsonPaths) throws PluginException {
		return drillIntoJson(jsonObject, jsonPaths.split(JSON_PATH_SEPARATOR));
	}
	
	// Walks all path segments except the last one and returns the containing object
	private static JSONObject drillIntoJson(JSONObject jsonObject, String[] jsonPaths) throws PluginException {
		try {
			// Stops one short of the end; the caller reads or writes the last segment itself. A
			// missing key before the second-to-last one makes the next get throw, which is
			// rethrown as PluginException.
			for (int i = 0; i < jsonPaths.length - 1; i++) {
				String key = jsonPaths[i];
				jsonObject = (JSONObject)jsonObject.get(key);
			}
			return jsonObject;
		} catch (Exception e) {
			throw new PluginException("could not drill down into json object", e);
		}
	}
	
	/**
	 * Returns null on a read or parse failure, after printing the stack trace.
	 */
	public static JSONObject parseJSONWithMapper(String pathToFile) {	
		try (FileReader reader = new FileReader(pathToFile)) {
			return (JSONObject) new org.json.simple.parser.JSONParser().parse(reader);
		} catch (IOException | ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes indented JSON and reports any failure, including Errors, only through the false
	 * return.
	 */
	public static boolean writeObjectToJsonFile(Object obj, String path) {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			File file = new File(path);
			objectMapper.writeValue(file, obj);
			return true;
		} catch (Throwable t) {
			System.err.println("could not write object to json file");
		}
		return false;
	}
}
