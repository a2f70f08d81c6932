/*
 * Builds HTTP request properties for plugin REST actions and sends them through the platform HTTP
 * service. createRestRequest works out the REST base once and caches it in restBase, prefixes it
 * to relative action URLs, and copies headers and params from the stored sessionRequest before
 * adding the action's own. updateSessionRequest (or setSessionRequest) has to run before later
 * requests can carry session headers such as the session cookie. The constructors with arguments
 * need a non-null ServiceManager.
 */
package com.zalmerio.plugins.impl.core.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateConfigObject;
import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettings;
import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettingsAction;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestPluginDelegate {

	protected ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

	private ZalmeRioHttpService zalmerioHttpService = null;

	protected ZalmeRioHttpMessageProperties sessionRequest = null;
	protected RestDelegateConfigObject config = null;
	protected ServiceManager serviceManager = null;
	/**
	 * Holds the resolved REST base after the first createRestRequest call, so later changes to
	 * config or configurationDir no longer change it.
	 */
	protected String restBase = null;
	private String configurationDir;
	private String cachePath;

	public RestPluginDelegate() {
	}

	public RestPluginDelegate(RestDelegateConfigObject config, ServiceManager serviceManager) {
		this.config = config;
		this.serviceManager = serviceManager;
		// The HTTP service is fetched only here, and sendMessage depends on it. The no-argument
		// constructor and setServiceManager leave it unset.
		this.zalmerioHttpService = serviceManager.getZalmerioHttpSerivce();
	}

	public RestPluginDelegate(RestDelegateConfigObject config, ServiceManager serviceManager, String configurationDir, String cachePath) {
		this(config, serviceManager);
		this.configurationDir = configurationDir; 
		this.cachePath = cachePath; 
	}
	
	
	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public ZalmeRioHttpMessageProperties getSessionRequest() {
		return sessionRequest;
	}

	public void setSessionRequest(ZalmeRioHttpMessageProperties sessionRequest) {
		this.sessionRequest = sessionRequest;
	}

	public RestDelegateConfigObject getConfig() {
		return config;
	}

	public void setConfig(RestDelegateConfigObject config) {
		this.config = config;
	}

	public void updateSessionRequest(ZalmeRioHttpResponse zalmeRioHttpResponse) throws Exception {
		this.sessionRequest = createSessionRequest(zalmeRioHttpResponse);

	}

	public String getConfigurationDir() {
		return configurationDir;
	}

	public void setConfigurationDir(String configurationDir) {
		this.configurationDir = configurationDir;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * If the response JSON has an authResponse object, that object is read as an action and turned
	 * into a request with its body. Otherwise an empty request is used. In both cases a JSESSIONID
	 * cookie is then copied in as a Cookie header.
	 */
	public ZalmeRioHttpMessageProperties createSessionRequest(ZalmeRioHttpResponse zalmeRioHttpResponse) throws Exception {

		ZalmeRioHttpMessageProperties request = new ZalmeRioHttpMessageProperties();

		String content = zalmeRioHttpResponse.getContent();
		if (content != null && content.length() > 0) {

			JsonNode node = mapper.readTree(content);

			JsonNode authResponse = node.get("authResponse");
			if (authResponse != null) {
				RestDelegateSettingsAction actionConfig = mapper.readValue(authResponse.toString(),
						RestDelegateSettingsAction.class);
				request = createRestRequest(actionConfig, true);
			}
		}

		// A missing Set-Cookie header gives null and is skipped.
		List<String> cookiesHeader = (List<String>) zalmeRioHttpResponse.getResponseHeaderFields().get("Set-Cookie");

		if(cookiesHeader != null) {
			for (String cookie : cookiesHeader) {
				if (cookie.startsWith("JSESSIONID=")) {
					// Keeps only the name=value part, so "JSESSIONID=abc; Path=/" becomes
					// "JSESSIONID=abc". If several JSESSIONID cookies arrive, the last one wins.
					String sessionId = cookie.split(";")[0];
					request.getHeaderProperties().put("Cookie", sessionId);
				}
			}
		}
		
		return request;

	}

	public ZalmeRioHttpMessageProperties createRestRequest(RestDelegateSettingsAction actionConfig, boolean updateBody)
			throws Exception {

		ZalmeRioHttpMessageProperties request = new ZalmeRioHttpMessageProperties();
		RestDelegateSettings settings = config.getSettings();
		// This local shadows the field. The field is written only at the end of the block once the
		// base is fully resolved.
		String restBase = this.restBase;
		if (restBase == null) {
			restBase = settings.getRestBase();

			Map<String, String> formData = config.getFormData();
			if (formData != null) {
				// A non-empty pluginRestBase in the form data overrides the restBase from the
				// settings.
				String pluginRestBase = formData.get("pluginRestBase");
				if (pluginRestBase != null && pluginRestBase.length() > 0) {
					restBase = pluginRestBase;
					if (this.configurationDir != null) {
						// Example: if the resolved plugins root is /z/plugins and configurationDir
						// is /z/plugins/acme/conf, then "${pluginRestBase}api/" becomes
						// "/plugins/acme/conf/api/". The +1 drops the separator after the root,
						// and backslashes are turned into slashes.
						if (restBase.startsWith("${pluginRestBase}")) {
							Path filePath1 = Paths.get(serviceManager.getSystemUtilService().replaceWithSystemPlaceholders("${zalmerio.root.path}plugins")).toAbsolutePath().normalize();
							Path filePath2 = Paths.get(this.configurationDir).toAbsolutePath().normalize();
							if (filePath2.startsWith(filePath1)) {
								restBase = restBase.substring("${pluginRestBase}".length());								
								restBase = "/plugins/"
										+ filePath2.toString().substring(filePath1.toString().length() + 1).replaceAll("\\\\", "/")
										+ restBase;
							}
						}
					}
				}
			}

			if (restBase.startsWith("/")) {
				if (serviceManager != null) {
					String webBaseUrl = serviceManager.getSystemInfoService().getWebBaseUrl(false);
					if (webBaseUrl != null && webBaseUrl.endsWith("logeye/")) {
						webBaseUrl = webBaseUrl.substring(0, webBaseUrl.length() - "logeye/".length());
					}
					restBase = webBaseUrl + restBase.substring(1);
				}
			}

			// System placeholders are resolved last, after any prefixing.
			if (serviceManager != null) {
				restBase = serviceManager.getSystemUtilService().replaceWithSystemPlaceholders(restBase);
			}
			this.restBase = restBase;
		}

		String url = actionConfig.getUrl();
		// Only URLs that don't start with "http" get the base prepended. Absolute URLs and a null
		// URL pass through as they are.
		if (url != null && !url.startsWith("http")) {
			if (restBase != null && restBase.length() > 0) {
				url = restBase + url;
			}
		}
		request.setBaseUrl(url);

		// The session maps are copied, so the action-specific entries added below never change the
		// stored session request.
		if(sessionRequest != null) {
			Map<String, String> headers =  sessionRequest.getHeaderProperties();
			if(headers != null) {
				request.setHeaderProperties(new HashMap<>(headers));
			}
			Map<String, String> parameters =  sessionRequest.getParams();
			if(parameters != null) {
				request.setParams(new HashMap<>(parameters));
			}
		}
		
		
		// Action headers and params are added after the session ones, so an action's value
		// replaces a session value with the same key.
		Map<String, String> headers = actionConfig.getHeaders();
		if (headers != null) {
			request.getHeaderProperties().putAll(headers);
		}

		Map<String, String> parameters = actionConfig.getParameters();
		if (parameters != null) {
			request.getParams().putAll(parameters);
		}

		request.setCallType(CallType.POST);

		// The body is set only when it serializes to non-empty JSON, and it is sent as a raw
		// string.
		if (updateBody) {
			JsonNode body = actionConfig.getBody();
			if (body != null) {
				String jsonStr = body.toString();
				if (jsonStr != null && jsonStr.length() > 0) {
					request.setBodyContentType(BodyContentType.STRING);
					request.setMessageBody(jsonStr);
				}
			}
		}

		return request;

	}

	/**
	 * Passes the request to the platform HTTP service unchanged.
	 */
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties request) throws Exception {
		ZalmeRioHttpResponse zalmeRioHttpResponse = zalmerioHttpService.sendMessage(request);
		return zalmeRioHttpResponse;
	}

}
