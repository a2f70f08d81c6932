/*
 * Reads events from a REST service described by a JSON configuration, keeping one fetched page of
 * events in memory and handing them out one at a time. initialize takes the HTTP service, runs the
 * superclass setup, binds the configuration and builds a RestPluginDelegate, then init sends the
 * optional init request and stores a session request from its response. getNext drains the events
 * buffer and calls updateBuffer when it runs out; updateBuffer sends the nextEvents request
 * carrying lastDataRef and records the reference in the reply. goToStart and gotoRef reset that
 * cursor and empty the buffer, and initialize must succeed before the other methods run.
 */
package com.zalmerio.plugins.impl.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;
import com.zalmerio.plugins.common.interfaces.datasources.impl.DataSourceLogType;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;
import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.impl.core.rest.RestPluginDelegate;
import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettingsAction;
import com.zalmerio.plugins.impl.rest.pojo.RestPluginDSConfigObject;
import com.zalmerio.plugins.impl.rest.pojo.RestPluginDSSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RestPluginDataSourceDelegate extends AbstractDataSource 
{
	
	/**
	 * Taken from the service manager in initialize and used to send every outgoing request.
	 */
	private ZalmeRioHttpService zalmerioHttpService = null;
	
	protected ServiceManager serviceManager = null;
	
	/**
	 * Binds the configuration file and parses every response body, with any Jackson modules found
	 * on the classpath registered.
	 */
	protected ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
	
	/**
	 * Stays null until initialize binds the configuration; close, getAllAccessibleLogs and
	 * updateBuffer read it directly, so they need a successful initialize first.
	 */
	protected RestPluginDSConfigObject config = null;
	
	/**
	 * Paging cursor from metaData.pluginDataRef of the latest events response; updateBuffer sends
	 * it back, and null means the request carries no reference.
	 */
	protected DataSourceReference lastDataRef = null;
	
	/**
	 * Current page of events, refilled by updateBuffer and read in order through index.
	 */
	protected List<DataResult> events = new ArrayList<DataResult>();
	
	protected RestPluginDelegate restPluginDelegate = null;
	
	/**
	 * Position of the next event to return, kept between 0 and events.size(); equal to the size
	 * means the page is used up.
	 */
	int index = 0;
	
	public boolean isConnected() 
	{
		return true;
	}

	public boolean connect() 
	{
		
		return false;
	}

	/**
	 * Sends the configured close action if one exists; the response is not inspected, request
	 * errors are only printed, and it returns true whenever reading the settings does not throw.
	 */
	public boolean close() 
	{
		RestPluginDSSettings settings = config.getPluginDSSettings();
		if(settings != null)
		{
			RestDelegateSettingsAction close = settings.getClose();
			if(close != null)
			{
				try {
					
					ZalmeRioHttpMessageProperties request = 
							restPluginDelegate.createRestRequest(close,true);
					
					if(request != null)
					{
						ZalmeRioHttpResponse zalmeRioHttpResponse = zalmerioHttpService.sendMessage(request);
						if(zalmeRioHttpResponse != null && 
								zalmeRioHttpResponse.getStatusCode() == 200 )
						{
							
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	public boolean isInitialized() 
	{
		return true;
		
	}

	public String getId() 
	{
		
		return null;
	}

	
	
	public void setServiceManager(ServiceManager serviceManager)
	{
		this.serviceManager = serviceManager;
	}

	/**
	 * Any exception is rethrown as a RuntimeException, so false comes back only when the
	 * superclass initialize reports failure.
	 */
	@Override
	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager)
	{
		try
		{
			
			zalmerioHttpService = serviceManager.getZalmerioHttpSerivce();
			if(serviceManager != null)
				this.serviceManager = serviceManager;
			
			boolean isSuccessful = super.initialize(confFile, serviceManager);
			if(isSuccessful)
			{
				try
				{
					// A parse failure is only printed and leaves config null, which makes init
					// throw "No configuration was supplied" and ends as the RuntimeException
					// below.
					config = mapper.readValue(confFile.getContent(),RestPluginDSConfigObject.class);
					
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				
								
				restPluginDelegate = new RestPluginDelegate(config,serviceManager,confFile.getConfigurationDir(),confFile.getCachePath() );
				
				isSuccessful = init();
				
			}
			return isSuccessful;
	        
		}catch(Exception ex)
		{
			log.error("failed to initialize plugin",ex);
			throw new RuntimeException("failed to initialize plugin",ex);
		}
	}
	
	
	
	protected boolean init() throws Exception
	{
		// Clears the session first, so when no init action is configured or the response is null
		// the delegate keeps no session.
		restPluginDelegate.setSessionRequest(null);
		if (config != null) 
		{
			RestPluginDSSettings settings = config.getPluginDSSettings();
			if(settings != null)
			{
				RestDelegateSettingsAction init = settings.getInit();
				if(init != null)
				{
					ZalmeRioHttpMessageProperties request = restPluginDelegate.createRestRequest(init,false);
					JsonNode body = init.getBody();
					if (body != null) {
						String jsonStr = body.toString();
						// update body content
						JsonNode accountFormData = body.get("accountFormData");
						Map<String, String> formData = config.getFormData();
						if (formData != null && accountFormData != null && !formData.isEmpty()) {
							JSONParser jsonParser = new JSONParser();
							JSONObject obj = (JSONObject) jsonParser.parse(jsonStr);
							if (obj != null) {
								JSONObject accountFormData2 = (JSONObject) obj.get("accountFormData");
								for (Map.Entry<String, String> entry : formData.entrySet()) {
									accountFormData2.put(entry.getKey(), entry.getValue());
								}
							}
							jsonStr = obj.toJSONString();
						}
						// The body goes out as a trimmed JSON string with an explicit Content-Type
						// header.
						if (jsonStr != null && jsonStr.length() > 0) {
							request.setBodyContentType(BodyContentType.STRING);
							request.setMessageBody(jsonStr.trim());
							request.getHeaderProperties().put("Content-Type", "application/json");
						}
					}
					ZalmeRioHttpResponse zalmeRioHttpResponse = zalmerioHttpService.sendMessage(request);
					if (zalmeRioHttpResponse != null) 
					{
						// Any status other than 200 aborts initialization with the status in the
						// message; a null response skips both the error and the session setup.
						if (zalmeRioHttpResponse.getStatusCode() != 200) 
						{
							String content = zalmeRioHttpResponse.getContent();
							log.error("Failed to init plugin from url " + request.getBaseUrl() + " with content " + content);
							throw new Exception("Failed to execute init " + zalmeRioHttpResponse.getStatusCode());
						}
						// The session request built from the init response is handed to the
						// delegate for the requests that follow.
						ZalmeRioHttpMessageProperties sessionRequest = restPluginDelegate.createSessionRequest(zalmeRioHttpResponse);
						restPluginDelegate.setSessionRequest(sessionRequest);
					}
				}
			}
			return true;
		}
		else
			throw new Exception("No configuration was supplied");
		
		
	}
	
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception 
	{
		return null;
		
	}
	
	public boolean verifyConnection(ConfigurationDetails confFile) 
	{
		return true;
		
	}

	/**
	 * Page size forced on the numOfEvents parameter while updateBuffer runs in init mode.
	 */
	public int getMinNumberOfLines() {
		
		return 100;
	}
	
	/**
	 * Expects a reply like {"dataTypes":[{"id":"x","name":"y"}]} and turns each element into an
	 * accessible log type; a non-200 status gives an empty list, and an element lacking name or id
	 * ends the loop through the catch, returning the types added before it.
	 */
	public List<DataSourceLogType> getAllAccessibleLogs() 
	{
		List<DataSourceLogType> allAccessibleLogs = new ArrayList<DataSourceLogType>();
		RestPluginDSSettings settings = config.getPluginDSSettings();
		if(settings != null)
		{
			RestDelegateSettingsAction dataTypes = settings.getDataTypes();
			if(dataTypes != null)
			{
				try
				{
					ZalmeRioHttpMessageProperties request = restPluginDelegate.createRestRequest(dataTypes,true);
					if(request != null)
					{
						ZalmeRioHttpResponse zalmeRioHttpResponse = zalmerioHttpService.sendMessage(request);
						if(zalmeRioHttpResponse != null)
						{
							if(zalmeRioHttpResponse.getStatusCode() == 200)
							{
								String content = zalmeRioHttpResponse.getContent();
								
								if(content != null && content.length() > 0)
								{
									JsonNode node = mapper.readTree(content);
									JsonNode dataTypesNode = node.get("dataTypes");
									if(dataTypesNode != null && dataTypesNode.isArray())
									{
										for(JsonNode element : dataTypesNode)
										{
											String name = element.get("name").asText();
											String id = element.get("id").asText();
											
											DataSourceLogType single = new DataSourceLogType();
											single.setId(id);
											single.setName(name);
											single.setAccessible(true);
											allAccessibleLogs.add(single);
										}
									}
								}
								
							}
						}
					}
					
				}catch(Exception e)
				{
					log.error("Failed to get data types",e);
				}
			}
		}
		return allAccessibleLogs;
     }
	
	protected void updateBuffer() throws Exception
	{
		// Emptying the buffer first means any failure below leaves no events, so getNext returns
		// null.
		events.clear();
		index = 0;
		RestPluginDSSettings settings = config.getPluginDSSettings();
		if (settings != null) {
			RestDelegateSettingsAction nextEvents = settings.getNextEvents();
			if (nextEvents != null) {
				try {
					ZalmeRioHttpMessageProperties request = restPluginDelegate.createRestRequest(nextEvents, true);
					if (request != null) {
						JsonNode body = nextEvents.getBody();
						if (body != null) {
							String jsonStr = body.toString();
							// The body is rewritten only when it carries a metaData object.
							if (body.has("metaData")) {

								// pass the last known reference so the server continues from there
								JSONParser jsonParser = new JSONParser();
								JSONObject obj = (JSONObject) jsonParser.parse(jsonStr);
								if (obj != null) {
									JSONObject metaObj = (JSONObject) obj.get("metaData");
									// Only an existing pluginDataRef key is touched: with
									// lastDataRef "abc" it becomes "pluginDataRef":"abc", and with
									// no reference the key is removed.
									if (metaObj != null && metaObj.containsKey("pluginDataRef")) {
										if (lastDataRef != null) 
											metaObj.put("pluginDataRef", lastDataRef.getReference());
										else
											metaObj.remove("pluginDataRef");
									}

								}
								jsonStr = obj.toJSONString();
							}
							if (jsonStr != null && jsonStr.length() > 0) {
								request.setBodyContentType(BodyContentType.STRING);
								request.setMessageBody(jsonStr.trim());
								request.getHeaderProperties().put("Content-Type", "application/json");
							}
						}
						// in init mode only the minimal number of events is requested
						if (request.getParams().containsKey("numOfEvents") && initMode) {
							request.getParams().put("numOfEvents", String.valueOf(getMinNumberOfLines()));
						}
						ZalmeRioHttpResponse zalmeRioHttpResponse = zalmerioHttpService.sendMessage(request);
						if (zalmeRioHttpResponse != null) {
							if (zalmeRioHttpResponse.getStatusCode() == 200) {

								String content = zalmeRioHttpResponse.getContent();

								if (content != null && content.length() > 0) {
									JsonNode node = mapper.readTree(content);
									JsonNode metaData = node.get("metaData");
									if (metaData != null) {
										// lastDataRef changes only when the reply includes
										// pluginDataRef; otherwise the next fetch sends the
										// previous reference again.
										JsonNode pluginDataRef = metaData.get("pluginDataRef");
										if (pluginDataRef != null) {
											DataSourceReference ref = new DataSourceReference();
											ref.setReference(pluginDataRef.asText());
											lastDataRef = ref;
										}
									}
									JsonNode dataTypesNode = node.get("dataEvents");
									if (dataTypesNode != null && dataTypesNode.isArray()) {
										for (JsonNode element : dataTypesNode) {
											DataResult dataResult = new DataResult();
											// An event is either a plain string or an object with
											// data and an optional readTimestamp; asLong falls
											// back to the current timestamp when the value cannot
											// be read as a number.
											if (element.isTextual()) {
												
												String value = element.asText();
												dataResult.setData(value);
												events.add(dataResult);
											}
											else
											{
												dataResult.setData(element.get("data").asText());
												if(element.has("readTimestamp"))
													dataResult.setReadTimestamp(element.get("readTimestamp").asLong(dataResult.getReadTimestamp()));
												events.add(dataResult);
											}
										}
									}

								}

							}
							else
							{
								String content = zalmeRioHttpResponse.getContent();
								log.error("Failed to get get next events with content " + content);
							}
						}

					}

				} catch (Exception e) {
					log.error("Failed to get get next events", e);
				}
			}
		}

		
	}
	/**
	 * Fetches only when the page is used up: with three buffered events the first three calls
	 * return them and the fourth fetches; an empty fetch returns null, and the next call fetches
	 * again.
	 */
	public DataResult getNext() throws Exception 
	{
		if(index >= events.size())
		{
			updateBuffer();
		}
		if (index >= 0 && index < events.size())
			return events.get(index++);
		
		return null;
		
	
	}
	
	public DataResult getPrev() throws Exception 
	{
		return null;
		
	}
	
	/**
	 * Dropping the reference makes the next getNext fetch from the start, sending no
	 * pluginDataRef.
	 */
	public void goToStart() throws Exception 
	{
		lastDataRef = null;
		index = 0;
		events.clear();
	}
	
	public void goToEnd() throws Exception 
	{
	}
	
	public DataSourceReference getRef() 
	{
		return lastDataRef;
		
	}
	
	public DataSourceReference getMedianRef(DataSourceReference start, DataSourceReference end) 
	{
		return null;
		
	}
	
	/**
	 * The next getNext fetches a fresh page from the given reference; passing null acts like
	 * goToStart.
	 */
	public void gotoRef(DataSourceReference reference) throws Exception 
	{
		lastDataRef = reference;
		index = 0;
		events.clear();
	}
	
}
