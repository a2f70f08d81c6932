/*
 * Delegates each authentication step to REST endpoints named in a JSON configuration. initialize
 * parses that configuration and merges the saved account form data from a cache file into it.
 * init, login, validate, callback and logout each pick their action from the configuration and
 * pass it to sendMessage. sendMessage builds a JSON body from the incoming servlet request and the
 * form data, sends it through a RestPluginDelegate, and fills the validation response from the
 * reply. sendDataRequest handles maintenance keys: "save" writes the form data file, "load" reads
 * it, and other keys run named actions that can change the shared form data in config.
 */
package com.zalmerio.plugins.impl.security.validators.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.security.interfaces.AbstractXPLGSecurityValidator;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGUserContext;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGUserInfo;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidatorState;
import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.impl.core.rest.RestPluginDelegate;
import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettingsAction;
import com.zalmerio.plugins.impl.security.validators.rest.pojo.RestValidatorConfigObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.jaas.callback.LoginInfoRequest;
import zalmerio.eye.jaas.callback.RequestCallback;

public class RestDelegateSecurityValidator extends AbstractXPLGSecurityValidator{

	/**
	 * Appended to cachePath to locate the JSON file of saved account form data;
	 * updateConfigWithAccount and handleLoad read it and handleSave writes it.
	 */
	private static final String API_KEYS_FILE_NAME = "/details.json";
	
	public static final ZalmerioPrincipal UNKNOWN_ZALMERIO_PRINCIPAL =  new ZalmerioPrincipal("UNKONOWN");
	
	/**
	 * One shared Jackson mapper, used for parsing the configuration, reading and writing the cache
	 * file, and parsing replies.
	 */
	public static ObjectMapper mapper = new ObjectMapper();
	

	/**
	 * Set by initialize; the action methods and sendMessage read their settings and form data from
	 * it, so initialize must run first.
	 */
	protected RestValidatorConfigObject config = null;

	
	@Override
	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
		boolean result  = super.initialize(confFile, serviceManager);
		
		try {
			// Parsing runs only after base initialization succeeds. A parse or cache-file failure
			// is logged, and the method still returns the base result. In that case config is
			// either still null (parse failure) or lacks the merged form data.
			if(result) {
				try {
					config = mapper.readValue(confFile.getContent(), RestValidatorConfigObject.class);
					updateConfigWithAccount(config);
				} catch (Exception e) {
					log.error("failed to initialize rest security configuration from " + 
						(confFile == null ? "" : confFile.getConfigurationDir()), e);
				}
			}

			return result;
		} catch (Exception ex) {
			// Reached only by exceptions outside the inner try, which are rethrown unchecked.
			log.error("failed to initialize plugin", ex);
			throw new RuntimeException("failed to initialize plugin", ex);
		}
	}

	
	/**
	 * Copies each key of the cached details file into config's form data, creating the map if
	 * absent. Values are stored with toString, null values are skipped, and file values overwrite
	 * keys of the same name. A missing file does nothing; read errors are logged and rethrown to
	 * initialize.
	 */
	private void updateConfigWithAccount(RestValidatorConfigObject config) throws Exception {
		File file = new File(cachePath + API_KEYS_FILE_NAME);
		JSONObject obj = null;

		try {
			if(!file.exists()) {
				return;
			}
			
			obj = (JSONObject)mapper.readValue(file,	JSONObject.class);
			
			if(obj != null) {
				Map<String, String> formData = config.getFormData();
				if(formData == null) {
					formData = new HashMap<String, String>();
					config.setFormData(formData);
				}
				for(Object o :obj.keySet()) {
					String key = o.toString();
					Object valObj = obj.get(key);
					if(valObj != null) {
						formData.put(key, valObj.toString());
					}
				}
			}
		} catch (Exception e) {
			log.error("Could not init rest delegate validator from " + file, e);
			throw e;
		}
	}

	@Override
	public boolean init() {
		
		try {
			// Runs the optional init action once with no request callback, so the body gets no
			// "request" node. The response is discarded, and any failure, such as a non-200 reply,
			// makes init return false.
			RestDelegateSettingsAction init = config.getActionsSettings().getInit();
			if(init != null) {
				XPLGValidationResponse result = new XPLGValidationResponse();
				RestDelegateSettingsAction initAction = config.getActionsSettings().getInit();
				sendMessage(result, initAction, null);
			} 
		}catch(Exception e) {
			log.error("Failed to init security plugin validator ", e);
			return false;
		}
		
		return true;
	}
	
	

	@Override
	public XPLGValidationResponse validate(XPLGValidationRequest validateRequest) {
		// Gets the servlet request and login info through a RequestCallback. With no request, an
		// empty response is returned and its state is not set here.
		XPLGValidationResponse result = new XPLGValidationResponse();
		
		CallbackHandler callbackHandler = validateRequest.getCallbackHandler();
		
		RequestCallback reqCallBack = new RequestCallback();
		
		try {
			callbackHandler.handle(new Callback[] {reqCallBack});
			
			HttpServletRequest request = reqCallBack.getRequest();
			
			if (request == null) {
				return result;
			}

			 LoginInfoRequest loginInfo = reqCallBack.getLoginInfo();
			boolean isLogin = loginInfo != null && loginInfo.isLogin();
			
			if(isLogin) {
				Object loginContent = loginInfo.getLoginContent();
				
				// A login that stored its own XPLGValidationResponse is returned as is. Other
				// login content falls through to the validation action below.
				if(loginContent instanceof XPLGValidationResponse) {
					//get the result from the login
					XPLGValidationResponse response = (XPLGValidationResponse)loginContent;
					return response;
				}
			} else {
				//login is not done yet
				result.setState(XPLGValidatorState.NONE);
				return result;
			}
			
			//validation success
			
			RestDelegateSettingsAction auth = config.getActionsSettings().getValidation();
			sendMessage(result, auth, reqCallBack);
			
			return result;
		} catch (Exception e) {
			// Any exception from the handler or sendMessage, including a non-200 reply, yields
			// NOT_VALID.
			result.setState(XPLGValidatorState.NOT_VALID);
			return result;
		}
	}

	/**
	 * Sends the login action only when a servlet request is present, then marks the result VALID
	 * even if no login action is configured. Any exception marks it NOT_VALID.
	 */
	public XPLGValidationResponse login(XPLGValidationRequest validateRequest) {
		XPLGValidationResponse result = new XPLGValidationResponse();
		
		CallbackHandler callbackHandler = validateRequest.getCallbackHandler();
		
		RequestCallback reqCallBack = new RequestCallback();
		
		try {
			callbackHandler.handle(new Callback[] {reqCallBack});
			
			HttpServletRequest request = reqCallBack.getRequest();
			if (request != null) {
				RestDelegateSettingsAction action = config.getActionsSettings().getLogin();
				sendMessage(result, action, reqCallBack);
			}
			
			result.setState(XPLGValidatorState.VALID);
		} catch (Exception e) {

			result.setState(XPLGValidatorState.NOT_VALID);
		}
		
		return result;
	}
	
	@Override
	public XPLGValidationResponse callback(XPLGValidationRequest validateRequest) {
		XPLGValidationResponse result = new XPLGValidationResponse();
		
		CallbackHandler callbackHandler = validateRequest.getCallbackHandler();
		RequestCallback reqCallBack = new RequestCallback();
		
		try {
			callbackHandler.handle(new Callback[] {reqCallBack});
			
			HttpServletRequest request = reqCallBack.getRequest();
			
			if (request != null) {
				final RestDelegateSettingsAction action = config.getActionsSettings().getCallback();
				sendMessage(result, action, reqCallBack);
			}
			result.setState(XPLGValidatorState.VALID);
			
		} catch (Exception e) {
			e.printStackTrace();
			result.setState(XPLGValidatorState.NOT_VALID);
		}
		
		return result;
	}
	
	@Override
	public XPLGValidationResponse logout(XPLGValidationRequest validateRequest) {
		XPLGValidationResponse result = new XPLGValidationResponse();
		
		CallbackHandler callbackHandler = validateRequest.getCallbackHandler();
		
		RequestCallback reqCallBack = new RequestCallback();
		
		try {
			callbackHandler.handle(new Callback[] {reqCallBack});
			
			HttpServletRequest request = reqCallBack.getRequest();
			
			if (request != null) {
				final RestDelegateSettingsAction action = config.getActionsSettings().getLogout();
					
				sendMessage(result, action, reqCallBack);
			}
			
			result.setState(XPLGValidatorState.VALID);
			
		}  catch (Exception e) {
			result.setState(XPLGValidatorState.NOT_VALID);
		}
		
		return result;
	}
	
	
	/**
	 * 
	 * @param result - validation response to complete
	 * @param action - action that contains the rest request being sent; the response is filled according to its result
	 * @param reqCallBack - callback holding the request used to get to zalmerio
	 * @throws Exception 
	 */
	protected void sendMessage(final XPLGValidationResponse result, final RestDelegateSettingsAction action
			, final RequestCallback reqCallBack) throws Exception {
		// With no action configured for this step, nothing is sent and the caller's result stays
		// as it was.
		if(action == null) {
			return;
		}
		
		RestPluginDelegate restPluginDelegate = createRestPluginDelegate();
		
		ZalmeRioHttpMessageProperties restRequest = restPluginDelegate.createRestRequest(action, false);
		
		JsonNode body = action.getBody();
		if(body != null) {
			// The configured body is deep-copied, so the per-request fields added below never
			// build up in the shared configuration.
			body = body.deepCopy();
			JsonNode requestJsonNode = createRequestJsonNode(reqCallBack);
			
			// The request snapshot is added under "request" only when a callback with a request
			// exists and the body is a JSON object.
			if(requestJsonNode != null && body instanceof ObjectNode) {
				ObjectNode bodyObj = (ObjectNode)body;
				bodyObj.put("request", requestJsonNode);
			}
			
			// Only a body whose "accountFormData" is an object receives the stored form data plus
			// the plugin.configurationDir and plugin.cachePath keys, overwriting same-named
			// template keys. Example: form data {apiKey:"k"} with template {"accountFormData":{}}
			// sends {"accountFormData":{"apiKey":"k","plugin.configurationDir":…}}.
			JsonNode accountFormData = body.get("accountFormData");
			if(accountFormData != null && (accountFormData instanceof ObjectNode)) {
				ObjectNode accountFormObj = (ObjectNode)accountFormData;
				Map<String, String> formData = config.getFormData();
				if(formData != null && accountFormData != null  && !formData.isEmpty()) {
					for(Map.Entry<String, String> entry: formData.entrySet()) {
						accountFormObj.put(entry.getKey(), entry.getValue());
					}
				}
				
				if(restPluginDelegate.getConfigurationDir() != null
						&& restPluginDelegate.getConfigurationDir().length() > 0) {
					accountFormObj.put("plugin.configurationDir", restPluginDelegate.getConfigurationDir());
				}

				if(restPluginDelegate.getCachePath() != null
						&& restPluginDelegate.getCachePath().length() > 0) {
					accountFormObj.put("plugin.cachePath", restPluginDelegate.getCachePath());
				}

			}
			
			// A body is sent as a JSON string with an explicit Content-Type header. Without a
			// body, the request is sent as createRestRequest built it.
			restRequest.setBodyContentType(BodyContentType.STRING);
			restRequest.setMessageBody(body.toString().trim());
			restRequest.getHeaderProperties().put("Content-Type", "application/json");
			
		}
		
		ZalmeRioHttpResponse zalmeRioHttpResponse = restPluginDelegate.sendMessage(restRequest);

		if(zalmeRioHttpResponse != null) {
			// Any status other than 200 throws, which the callers turn into NOT_VALID or a false
			// init. A null response leaves the result untouched.
			if(zalmeRioHttpResponse.getStatusCode() != 200) {
				String  content = zalmeRioHttpResponse.getContent();
				log.error("Failed to send security auth message from url " + restRequest.getBaseUrl()
					+ ", code = " + zalmeRioHttpResponse.getStatusCode() + " with content " + content);
				throw new Exception("Failed to execute security auth " + zalmeRioHttpResponse.getStatusCode());
			}else {
				String  content = zalmeRioHttpResponse.getContent();
				//update the result from the content (user info, context info etc)
				restPluginDelegate.updateSessionRequest(zalmeRioHttpResponse);
				
				if(content != null) {
					
					content = content.trim();
					// Only content that looks like a JSON object is parsed: "clientResponse"
					// becomes the result's client response and "loginDetails" fills the user data.
					// Parse failures are only logged, so the call still succeeds.
					if(content.startsWith("{") && content.endsWith("}")) {
						try {
							JsonNode jsonNode = mapper.readTree(content);
							JsonNode clientResponse = jsonNode.get("clientResponse");
							if(clientResponse != null) {
								ZalmeRioHttpResponse clientZalmeRioResponse = mapper.readValue(
										clientResponse.toString()
										, ZalmeRioHttpResponse.class);
								result.setClientResponse(clientZalmeRioResponse);
							}
							
							updateResponseWithUserInfo(result, jsonNode);
						}catch ( Exception e) {
							 log.error("Failed parse client response for " + this.defaultConfPath, e);
						}
					}
					
				}
			}
		}

		return;
	}


	/**
	 * Reads "loginDetails". An object "user" maps to XPLGUserInfo, while a scalar user becomes
	 * just the name; for example, "user":"admin" gives a user info named admin. "context" maps to
	 * XPLGUserContext, and "responseParameters" becomes a map. A non-object loginDetails fails the
	 * cast, and sendMessage logs that failure.
	 */
	protected void updateResponseWithUserInfo(XPLGValidationResponse result, JsonNode jsonNode) throws Exception {
		
		if(jsonNode == null) {
			return;
		}
		
		ObjectNode loginDetailsNode = (ObjectNode)jsonNode.get("loginDetails");
		if(loginDetailsNode != null) {
			
			XPLGUserInfo userInfo = null;
			JsonNode user = loginDetailsNode.get("user");
			String username = null;
			
			if(user instanceof ObjectNode) {
				ObjectNode userNode = (ObjectNode) user;
				userInfo = mapper.readValue(
						userNode.toString(), XPLGUserInfo.class);
				
			} else if (user != null) {
				userInfo = new XPLGUserInfo();
				userInfo.setName(user.asText());
			}
			
			if(userInfo != null) {
				result.setUserInfo(userInfo);
			}
			
			JsonNode context = loginDetailsNode.get("context");
			if(context != null) {
				XPLGUserContext xplgUserContext = mapper.readValue(context.toString(), XPLGUserContext.class);
				result.setUserContext(xplgUserContext);
			}
			
			
			
			JsonNode responseParameters = loginDetailsNode.get("responseParameters");
			if(responseParameters != null) {
				Map<String, Object> userResponseParameters = new HashMap<String, Object>();
				// The empty HashMap only supplies its class, so Jackson deserializes the
				// parameters into a HashMap.
				userResponseParameters = mapper.readValue(responseParameters.toString(), userResponseParameters.getClass());
				result.setUserResponseParameters(userResponseParameters);
			}
		}
	}


	/**
	 * A new delegate is built for every message from the current config object, cache path and
	 * configuration path.
	 */
	protected RestPluginDelegate createRestPluginDelegate() {
		RestPluginDelegate result = new RestPluginDelegate(config, serviceManager, defaultConfPath, this.cachePath);
		return result;
	}

	/**
	 * Captures the servlet request as a RestDelegateSettingsAction converted to a JSON tree. It
	 * holds headers and parameters (getHeader and getParameter keep one value per name), the
	 * request URI as url, and the login content's toString as a text body. Returns null when there
	 * is no callback or no request.
	 */
	protected JsonNode createRequestJsonNode(RequestCallback reqCallBack)  {
		if(reqCallBack == null) {
			return null;
		}
	
		HttpServletRequest request = reqCallBack.getRequest();
		LoginInfoRequest loginInfo = reqCallBack.getLoginInfo();
		
		if(request == null) {
			return null;
		}
		Map<String, String> headers = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		RestDelegateSettingsAction action = new RestDelegateSettingsAction();
		request.getHeaderNames().asIterator()
			.forEachRemaining(key->headers.put(key, request.getHeader(key)));
		request.getParameterNames().asIterator()
		.forEachRemaining(key->params.put(key, request.getParameter(key)));
		
		StringBuffer requestURL = request.getRequestURL();
		// Adds the synthetic headers requestUrl and requestBaseUrl. The base is the full URL cut
		// before the first occurrence of the URI; for example, a URL ending in /app/login with URI
		// /app/login keeps everything before /app/login.
		if(requestURL != null && !requestURL.isEmpty()) {
			String s = requestURL.toString();
			headers.put("requestUrl", s);
			String requestURI = request.getRequestURI();
			int index = requestURI == null ? -1 : s.indexOf(requestURI);
			if(index >= 0) {
				s = s.substring(0, index);
				headers.put("requestBaseUrl", s);
			}
		}
		action.setHeaders(headers);
		action.setParameters(params);
		action.setUrl(request.getRequestURI());
		
		if(loginInfo != null && loginInfo.getLoginContent() != null) {
			String s = loginInfo.getLoginContent().toString();
			JsonNode node = new TextNode(s);
			
			action.setBody(node);
		}
		
		JsonNode jsonNode = mapper.valueToTree(action);

		return jsonNode;
	}

	
	//custom plugin maintenance call
	@Override
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
		// Every key except "load" first runs its matching named action, if one is configured.
		// "save" then persists the body, which handleAction may already have replaced with the
		// action's parsed reply. "load" runs its action inside handleLoad, after the file is read.
		// Other keys return null.
		if(request != null) {
			boolean doRun = !request.getKey().equalsIgnoreCase("load");
			if(doRun) {
				handleAction(request);
			}
			
			DataRequestResponse result = null;
			
			if(request.getKey().equalsIgnoreCase("save")) {
				result = handleSave(request);
				//save
			} else 	if (request.getKey().equalsIgnoreCase("load")) {
				result = handleLoad(request);
			}
				
			return result;
		}
		
		return null;
	}


	/**
	 * Looks up the action by the request key. A JSON-object body is merged into config's form data
	 * as strings before sending, so its entries reach accountFormData and stay for later messages.
	 * Afterwards, a 200 client response whose content starts with "{" replaces the request body
	 * with the parsed JSON.
	 */
	private void handleAction(DataRequest request) throws Exception {
		if(config == null || config.getActionsSettings() == null
				|| config.getActionsSettings().getActions() == null){
			//nothing to do here
			return;
		}
		RestDelegateSettingsAction action = (RestDelegateSettingsAction)
					config.getActionsSettings().getActions().get(request.getKey());
		
		if(action != null) {
			XPLGValidationResponse result = new XPLGValidationResponse();
			if(request.getBody() instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject)request.getBody();
				Map<String, String> map = new HashMap<String, String>();
				for(Object o: jsonObject.keySet()) {
					String key = o.toString();
					Object valObj = jsonObject.get(key);
					if(valObj != null) {
						map.put(key, valObj.toString());
					}
				}
				if(config.getFormData() == null) {
					config.setFormData(map);
				} else {
					config.getFormData().putAll(map);
				}
			}
			sendMessage(result, action, null);
			ZalmeRioHttpResponse clientResponse = result.getClientResponse();
			if(clientResponse != null && clientResponse.getStatusCode() == 200
					&& clientResponse.getContent() != null) {
				String content = clientResponse.getContent();
				if(content != null && content.length() > 0) {
					content = content.trim();
					if(content.startsWith("{")) {
						try {
							Object parse = new JSONParser().parse(content);
							if(parse != null) {
								request.setBody(parse);
							}
						} catch (Exception e) {
							log.error("Failed to parse content result from rest", e);
						}
					}
				}
				
			}
			
		}		
		}
			
		
	
	
	/**
	 * Starts with the cached file contents as the result and the request body, then runs any
	 * configured "load" action. A JSON-object body after that action becomes the result. Action
	 * failures are only logged, so the file content is still returned; with no file and no action,
	 * the result is null and the status is true.
	 */
	@SuppressWarnings("unchecked")
	private DataRequestResponse<JSONObject> handleLoad(DataRequest request)
			throws Exception {
		try {
			DataRequestResponse<JSONObject> response = new DataRequestResponse<>();
			response.setContainBody(true);
			response.setStatus(true);
				
			File file = new File(cachePath + API_KEYS_FILE_NAME);
			JSONObject obj = null;
			
			if(file.exists()) {
				obj = (JSONObject)mapper.readValue(file,	JSONObject.class);
				response.setResult(obj);
				request.setBody(obj);
			}
			try {
				handleAction(request);
				Object body = request.getBody();
				if(body instanceof JSONObject) {
					JSONObject bodyObj = (JSONObject)body;
					response.setResult(bodyObj);
				}
			} catch (Exception e) {
				log.error("Could not load Plugin members from action", e);
			}
			return response;
		} catch (Exception e) {
			log.error("Could not load Plugin members", e);
			throw e;
		} 
	}

	
	/**
	 * Serializes a JSON-object body with the shared mapper and overwrites the cache file, creating
	 * parent directories when the file is new. Any other body throws IllegalStateException, and
	 * write failures are logged and rethrown.
	 */
	private DataRequestResponse  handleSave(DataRequest request)
			throws Exception {
		DataRequestResponse response = new DataRequestResponse();
		Object membersDetailesObj = request.getBody();
		if (membersDetailesObj instanceof JSONObject) {
			JSONObject membersDetailsJson = (JSONObject) membersDetailesObj;
			BufferedWriter bufferedWriter = null;

			try {
				File dataFile = new File(cachePath + API_KEYS_FILE_NAME);
				if (!dataFile.exists()) {
					dataFile.getParentFile().mkdirs();
				}
				String jsonResult = mapper.writeValueAsString(membersDetailsJson);
				
				
				FileWriter fileWriter = new FileWriter(dataFile);
				bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(jsonResult);
				bufferedWriter.close();

			} catch (Exception e) {
				log.error("Rest validator plugin could not save data into file", e);
				throw e;
			} finally {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
			}
			response.setStatus(true);
			response.setContainBody(false);
		} else {
			throw new IllegalStateException("membersDetailesObj shuold always be json object ");
		}

		return response;
	}
	
}
