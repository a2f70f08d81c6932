/*
 * Forwards each data message as a JSON body in an HTTP POST to one configured URL. init reads the
 * URL and the wrap flag from the JSON configuration, builds the client and probes the URL with a
 * HEAD request. internalForwardData then reuses that client and URL for every message. The client
 * and URL are shared state set by init, so init must run before forwarding, and a client given
 * through setClient before init is replaced.
 */
package com.zalmerio.plugins.impl.forwarders.http;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class HttpDataForwarder extends AbstractDataForwarder
{
	public static final String WRAP_WITH_MESSAGE_JSON_KEY = "wrapWithMessage";
	
	protected HttpClient client = null;
	protected String url = null;
	
	// for the forwarding, whether to wrap the message with message like {"message":{original message}} 
	protected boolean shouldWrapWithMessage = true;
	
	protected final Logger log = Logger.getLogger(this.getClass());
	
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception
	{
		ForwarderInitResponse response = new ForwarderInitResponse();
		
		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		String jsonPrefixKey = PluginsUtil.getJsonPrefixKey(confHandler);
		
		// With no url key the URL stays null, which makes verifyConnection return false and init
		// report a connection error.
		url = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "url"), null);
		
		shouldWrapWithMessage = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, WRAP_WITH_MESSAGE_JSON_KEY), 
				shouldWrapWithMessage);
		
		client = new DefaultHttpClient();
		
		// check if you can connect
		try
		{
			boolean connectionOk = verifyConnection();
			if (!connectionOk)
				response.addErrorMessage("Failed to connect to " + url);
		} catch (Exception e)
		{
			log.error("Failed to verify connection to " + url, e);
			response.addErrorMessage("Failed to connect to " + url);
		}
		
		// The forwarder is marked initialized even when the probe failed; probe problems only
		// appear as error messages in the returned response.
		initialized = true;
        
		return response;
	}
	
	protected boolean verifyConnection() throws Exception
	{
		if (client == null || url == null)
			return false;
		
		// create a separate url for verification
		String verificationUrl = url;
		int index = verificationUrl.indexOf("?");
		if (index != -1)
		{
			verificationUrl = verificationUrl.substring(0, index);
		}
		
		HttpHead httpHead = new HttpHead(verificationUrl);
		HttpResponse response = client.execute(httpHead);
		HttpEntity responseEntity = response.getEntity();
		// Consuming the entity releases the connection so the same client can run the next
		// request.
		EntityUtils.consume(responseEntity);
		return response.getStatusLine().getStatusCode() == 200;
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception
	{
		
		return null;
	}

	@Override
	public String getName()
	{
		return "http";
	}

	@Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception
	{
		ForwardedDataResponse response = new ForwardedDataResponse();
		
		if (client != null)
		{
			// build the string for the forwarding
			String entityAsStr = null;
			
			// if the message wants you to wrap it with "message"
			if (shouldWrapWithMessage)
			{
				// first build an obj for the message
				Object message = null; 
				// A JSON message {"a":1} becomes the body {"message":{"a":1}} and a plain string
				// "hi" becomes {"message":"hi"}; the JSON message is preferred when both exist.
				if (data.getJsonMessage() != null)
					message = data.getJsonMessage();
				else 
					message = data.getMessage(); // a string
				
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("message", message);
				entityAsStr = jsonObj.toString();
			} else
			{
				// this is w/o a message wrapping
				if (data.getJsonMessage() != null)
				{
					entityAsStr = data.getJsonMessage().toString();
				} else
				{
					// The plain string is sent unchanged and still labelled application/json,
					// whatever its content.
					entityAsStr = data.getMessage();
				}
			}
			
			HttpPost httpPost = new HttpPost(url);
			StringEntity entity = new StringEntity(entityAsStr, "UTF-8");
			entity.setContentType("application/json");
			httpPost.setEntity(entity);
			
			HttpResponse httpResponse = client.execute(httpPost);
			HttpEntity responseEntity = httpResponse.getEntity();
			
			// consume to clear
			EntityUtils.consume(responseEntity);
			
			int code = httpResponse.getStatusLine().getStatusCode();
			
			// Any 2xx code counts as success, so 201 or 204 pass while a 3xx redirect or a 500 is
			// reported as a failed forward.
			boolean ok = code>=200&&code<300;
			
			response.setStatus(ok);
		} else
		{
			// Without a client, which is the case before init, the message is not sent and the
			// response is an error.
			response.setStatusError();
		}
		return response;
	}

	@Override
	public boolean close()
	{
		return false;
	}

	public HttpClient getClient()
	{
		return client;
	}

	public void setClient(HttpClient client)
	{
		this.client = client;
	}
}
