/*
 * Sends a request as a text message through a data forwarder that is loaded by class name.
 * initialize reads the name and class from the JSON configuration. send builds the message from a
 * per-module template file, filling its ${...} placeholders with values taken from the request
 * params as mapped by a keys configuration file. It then creates a forwarder, runs init,
 * forwardData and close on it, and reports the outcome in the response. The template and keys
 * files are read again from defaultConfPath on every send.
 */
package com.zalmerio.plugins.common.interfaces.forwarders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.exception.PluginMissingPropertyException;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.Sender;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.messages.CharEncodeType;
import com.zalmerio.plugins.common.messages.MessageTypeInfo;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.io.File;
import java.io.FileReader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PluginDataForwarderFactory extends AbstractSubpart implements DataForwarderFactory, Sender {

	/**
	 * The template file name is this prefix plus the lower-cased module type and .txt, e.g. a
	 * module type printing as Alert gives /template-message-alert.txt under defaultConfPath.
	 */
	private static final String TEMPLATE_JSON_FILE_PREFIX = "/template-message-";
	private static final String KEYS_CONFIGURATION_FILE_NAME = "/keys-configuration.json";
	/**
	 * Separates the levels of a zalmerioKey path, so a->b reads key b inside the object stored
	 * under key a.
	 */
	private static final String JSON_PATH_SEPARATOR = "->";
	protected String name;
	protected String className;
	/**
	 * Loaded through the context class loader during initialize; createDataForwarder tries it
	 * first and falls back to className.
	 */
	protected Class<DataForwarder> clazz;

	@Override
	public DataForwarder createDataForwarder(JSONObject conf) {
		DataForwarder dataForwarder = null;
		// A new forwarder is created on each call and conf is not used. If the preloaded class
		// fails, className is loaded with Class.forName; if that also fails, the result is null.
		if(clazz != null){
			try {
				dataForwarder = clazz.newInstance();
			} catch (Throwable t) {
				log.error("Could not crate a data forwarder",t);
				dataForwarder = null;
			}
		}
		if(dataForwarder == null){
			try {
				dataForwarder = (DataForwarder)Class.forName(className).newInstance();
			} catch (Throwable t) {
				dataForwarder =null;
			}
		}

		return dataForwarder;
	}

	@Override
	public String getName() {
		return name;
	}
	@Override
	public boolean initialize(ConfigurationDetails confFile,ServiceManager serviceManager) {
		// The parent initialization must succeed first; otherwise name, className and clazz stay
		// unset.
		boolean initialized = super.initialize(confFile, serviceManager);
		if(initialized == false){
			return false;
		}
		
		// Only a JSON configuration with content is read; any other type, or null content, leaves
		// the fields unset but still reports success.
		if(ConfigurationFileType.JSON.equals(confFile.getType()) && confFile.getContent() != null){
			try {
				JSONParser pasrser = new JSONParser();
				JSONObject confJson = (JSONObject)pasrser.parse(confFile.getContent());
				if(confJson != null){
					name = (String)confJson.get("name");
					className = (String)confJson.get("class");
					// Loading the class here makes an unknown class name fail initialization
					// instead of failing on each send.
					clazz = (Class<DataForwarder>)Thread.currentThread().getContextClassLoader().loadClass(className);					
				}
			} catch (ParseException e) {
				log.error("Could not parse plugin configuration json",e);
				return false;
			} catch (ClassNotFoundException e) {
				log.error("Could not find the class",e);
				return false;
			}
		}	
		return initialized;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean connect() {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
		return null;
	}

	@Override
	public boolean verifyConnection(ConfigurationDetails confFile) {
		return false;
	}

	@Override
	public XplgResponse send(XplgRequest request) {
		XplgResponse response = new XplgResponse();
		boolean validation = true;

		String message;
		try {
			// Message building fails before any forwarder is created, e.g. when the template or
			// keys file is missing or a required key is absent from the params.
			message = createMessage(request);
		} catch (PluginException e) {
			String msg = "can not merge sender data with templates";
			log.error(msg,e);
			response.updateMessage(msg, false);
			return response;
		}

		DataMessage data = new DataMessage();
		data.setMessage(message);
		// The same params map is passed to the forwarder's init; the built message travels
		// separately in DataMessage.
		DataForwarder dataForwarder = createDataForwarder(request.getParams());
		try {
			ForwarderInitResponse initResponse = dataForwarder.init(request.getParams());
			if(initResponse == null || initResponse.isInitOk() == false){
				String msg = "Failed to initialize data forwarder sender: " + getName();
				response.updateMessage(msg, false);
				// The forwarder is closed here because the finally block below covers only the
				// forwarding step.
				dataForwarder.close();
				return response;
			}
		} catch (Exception e) {
			String msg ="Failed to initialize data forwarder sender: " + getName();
			log.error(msg,e);
			response.updateMessage(msg, false);
			return response;
		}

		try {
			ForwardedDataResponse forwardedDataResponse = dataForwarder.forwardData(data);
			if(forwardedDataResponse == null || forwardedDataResponse.isStatusOk() == false){
				String msg = "Failed to forward data packet to data forwarder sender: " + getName();
				response.updateMessage(msg, false);
				return response;
			}
		} catch (Exception e) {
			String msg = "Failed to forward data packet to data forwarder sender";
			log.error(msg,e);
			response.updateMessage(msg, false);
			return response;
		} finally {
			try {
				dataForwarder.close();
			} catch (Exception e) {
				log.error("Failed to close data forwarder sender: " + getName(), e);
			}
		}


		// validation is never changed, so a completed forward always reports valid.
		response.setValid(validation);
		return response;

	}

	@Override
	public XplgResponse verify(XplgRequest request) {
		return null;
	}

	private String createMessage(XplgRequest request) throws PluginException{
		// Each keys-configuration entry names a zalmerioKey path into the request params and a
		// jsonPath placeholder. The value found, with its prefix, postfix and character
		// replacements, replaces every ${jsonPath} in the template. Entries marked ignoreInMerge
		// are skipped, and a missing value throws only when the entry is required.
		Pattern replaceAllPattern = null;

		// Prepare data
		ObjectMapper mapper = new ObjectMapper();
		JSONObject zalmerioMsg = request.getParams();
		// The sourceModule param must be a ZalmeRioModuleType; it selects which template file is
		// loaded.
		ZalmeRioModuleType sourceModuleType = (ZalmeRioModuleType) request.getParam("sourceModule");
		String message = loadTemplateMessageJson(sourceModuleType);
		if(message == null){
			throw new PluginException("could not load template message", null);
		}
		JSONObject keyConf = loadJsonKeysConfiguration();
		if(keyConf == null){
			throw new PluginException("could not load keys configuration", null);
		}
		// Keys are visited in the map's iteration order, so if two entries share one placeholder,
		// the first fills it and the second finds nothing left to replace.
		Set<String> pluginConfKeys = keyConf.keySet();
		
		for(String pluginConfKey : pluginConfKeys){
			Object confObj = keyConf.get(pluginConfKey); 
			if(confObj != null){
				MessageTypeInfo info = mapper.convertValue(confObj, MessageTypeInfo.class);
				
				if(info.isIgnoreInMerge()){
					continue;
				}
				String zalmerioKey = info.getZalmerioKey();	
				Object zalmerioMsgObj = getNestedValueFromJsonObj(zalmerioMsg, zalmerioKey);
				
				if(zalmerioMsgObj != null){
					String placeHolder = info.getJsonPath();
					if(placeHolder != null){
						// E.g. a value srv1 with prefix h= and jsonPath host turns ${host} into
						// h=srv1.
						String actualValue = formatAndEscapeValueWithPrefixAndPostfix(info, zalmerioMsgObj);
						replaceAllPattern = Pattern.compile("\\$\\{" + placeHolder + "\\}");
						// quoteReplacement keeps $ and backslash in the value literal instead of
						// letting the regex engine read them as group references.
						message = replaceAllPattern.matcher(message).replaceAll(Matcher.quoteReplacement(actualValue));
					}
				} else if (info.isRequired()) {
					throw new PluginMissingPropertyException(pluginConfKey);
				}
			}
		}
		
		// replace all empty fields
		replaceAllPattern = Pattern.compile("\\$\\{.*?\\}");
		// The non-greedy match removes each unfilled placeholder on its own, e.g. "${a}-${b}"
		// becomes "-" rather than one match spanning both.
		message= replaceAllPattern.matcher(message).replaceAll("");
		return message;
	}

	private String loadTemplateMessageJson(ZalmeRioModuleType moduleType){
		File templateMsgFile = new File(defaultConfPath + TEMPLATE_JSON_FILE_PREFIX + moduleType.toString().toLowerCase() + ".txt");
		String result = null;
		// A missing or unreadable template yields null, which createMessage turns into a
		// PluginException.
		if (templateMsgFile.exists()) {
			try {
				result = PluginsUtil.getFileContent(templateMsgFile.getAbsolutePath());
			} catch (Throwable e) {
				log.error("Error trying to parse template message plugin file", e);
			}
		}
		return result;
	}

	private JSONObject loadJsonKeysConfiguration(){
		File keysConfFile = new File(defaultConfPath + KEYS_CONFIGURATION_FILE_NAME);
		JSONObject result = null;
		// A missing file or any parse error yields null, which createMessage reports as a
		// PluginException.
		if (keysConfFile.exists()) {
			try {
				JSONParser pasrser = new JSONParser();
				result = (JSONObject)pasrser.parse(new FileReader(keysConfFile));
			} catch (Throwable e) {
				log.error("Error trying to parse plugin keys configuration file", e);
			}
		}
		return result;
	}
	
	/**
	 * Gets object from any level in json structure.
	 * In order to get an object from a secondary level json structure, the key has to start with level name and then path to element using the seperator string,
	 * e.g.
	 *  {"x":{"y":1}} if x is the first level key and y is the secondary level key, we will go to x element, and then search y key and get the value.
	 * @param jsonObject - json structure
	 * @param pathToValue - path to object from root in json struct using the "->" separator
	 * @return object value
	 * @throws PluginException - exception that can be thrown
	 */
	private static Object getNestedValueFromJsonObj(JSONObject jsonObject, String pathToValue) throws PluginException {
		// Example: path a->b on {"a":{"b":1}} splits into [a, b]; drillIntoJson walks to the
		// object under a, and reading b returns 1. A path without the separator reads a top-level
		// key.
		String[] jsonPathInZalmerioMsg = pathToValue.split(JSON_PATH_SEPARATOR);
		JSONObject tempJsonObject = drillIntoJson(jsonObject, jsonPathInZalmerioMsg);
		if(tempJsonObject == null){
			return null;
		}
		return tempJsonObject.get(jsonPathInZalmerioMsg[jsonPathInZalmerioMsg.length-1]);
	}
	
	private static JSONObject drillIntoJson(JSONObject jsonObject, String[] jsonPaths) throws PluginException{
		try {
			// Walks all segments except the last. A missing key at the last walked level returns
			// null, so the caller treats the value as absent. A missing key higher up, or a
			// non-object value on the way, throws inside the loop and becomes a PluginException.
			for (int i = 0; i < jsonPaths.length-1; i++) {
				String key = jsonPaths[i];
				jsonObject = (JSONObject)jsonObject.get(key);
			}
		} catch (Exception e) {
			throw new PluginException("could not drill down into json object", e);
		}
		return jsonObject;
	}
	
	/**
	 * @param info - message configuration of specific key
	 * @param zalmerioMsgObj - value extracted from zalmerio message
	 * @return value of specific zalmerio message key (the value is edited according to key configuration, involves adding pre- and post-fixes)
	 */
	private static String formatAndEscapeValueWithPrefixAndPostfix(MessageTypeInfo info, Object zalmerioMsgObj){
		if(zalmerioMsgObj == null){
			return null;
		}

		String prefix = info.getPrefix() == null ? "" : info.getPrefix();
		String postfix = info.getPostfix() == null ? "" : info.getPostfix();		
		
		// The value is joined by string conversion, e.g. prefix [ and postfix ] around 5 give [5].
		String res = prefix + zalmerioMsgObj + postfix;
		
		try {				
			if(info.getCharsToEncode() != null){
				for(CharEncodeType charEncodeType : info.getCharsToEncode() ){
					// Replacements apply in list order to the whole string, prefix and postfix
					// included, and each one works on the result of the one before.
					res = res.replace(charEncodeType.getFrom(), charEncodeType.getTo());
				}
			}
		} catch (Exception e) {
			
		}
		
		return res;
	}
			
}
