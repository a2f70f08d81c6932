/*
 * Forwards data messages to a configured HTTP endpoint as JSON arrays. init reads the URL, method,
 * wrap flag, buffer size, headers and query parameters from the init request, appends the encoded
 * parameters to the URL and creates the HTTP service. It sets initialized only when a GET to the
 * URL without its query string returns 200. internalForwardData adds each message to a shared
 * buffer and, once the buffer holds numberOfEventsToBuffer entries, serializes it, clears it and
 * sends it through executeRequest, while close flushes whatever is left. init must run first,
 * since forwarding checks both initialized and client.
 */
package com.zalmerio.plugins.impl.forwarders.http;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.PluginHttpServiceImpl;

public class HttpDataForwarder extends AbstractDataForwarder {

	public static final String WRAP_WITH_MESSAGE_JSON_KEY = "wrapWithMessage";
	public static final String METHOD_JSON_KEY = "method";
	public static final String HEADERS_JSON_KEY = "headers";
	public static final String PARAMS_JSON_KEY = "parameters";

	public static final String NUMBER_OF_EVENTS_TO_BUFFER = "numberOfEventsToBuffer";

	protected ZalmeRioHttpService client = null;
	protected String url = null;

	/**
	 * Number of messages collected before one request is sent; the default of 1 sends every
	 * message at once, and 0 or a negative value also sends on every call because the size check
	 * never holds anything back.
	 */
	protected int numberOfEventsToBuffer = 1;

	/**
	 * When true, each message is placed under a "message" key in its own object before it is
	 * buffered.
	 */
	protected boolean shouldWrapWithMessage = true;
	/**
	 * HTTP verb name; executeRequest upper-cases it and maps it to a CallType constant, so a name
	 * with no matching constant makes valueOf throw IllegalArgumentException.
	 */
	protected String method = "POST";

	private JSONArray parameters;
	private JSONArray headers;
	/**
	 * Pending messages, created on the first forward and cleared before each send;
	 * internalForwardData and close share it.
	 */
	private JSONArray messages;
	private JSONParser parser = new JSONParser();

	/**
	 * Header name-to-value pairs from the "headers" array; executeRequest puts Content-Type into
	 * this same map before every send, so a configured Content-Type is overwritten with
	 * application/json.
	 */
	private Map<String, String> headerMap = new HashMap<>();

	/**
	 * Handed unchanged to every request; configured query parameters reach the server through url,
	 * which init extends.
	 */
	Map<String, String> params= new HashMap<String, String>();
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();
		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		String jsonPrefixKey = PluginsUtil.getJsonPrefixKey(confHandler);
		// url stays null when the key is absent; verifyConnection then returns false and the
		// forwarder stays uninitialized.
		url =  confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, "url") , null);


		method = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, METHOD_JSON_KEY) , method);

		shouldWrapWithMessage = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, WRAP_WITH_MESSAGE_JSON_KEY) , shouldWrapWithMessage);

		numberOfEventsToBuffer = confHandler.get(PluginsUtil.getConfigurationKey(jsonPrefixKey, NUMBER_OF_EVENTS_TO_BUFFER) , numberOfEventsToBuffer);

		// Headers and parameters are read straight from initRequest, not through the prefixed
		// configuration keys used above.
		Object headersObj = initRequest.get(HEADERS_JSON_KEY);


		if(headersObj instanceof JSONArray) {
			headers = (JSONArray) headersObj;
			if(headers != null) {
				// Each header entry must be an object with "key" and "value"; a missing field
				// throws, and the catch ends the loop, keeping only the headers added before it.
				try {
					for(Object key: headers) {
						if(key instanceof JSONObject) {
							JSONObject param = (JSONObject) key;
							headerMap.put(param.get("key").toString(), param.get("value").toString());
						}
					}
				}catch(Exception ex) {

				}
			}
		}


		Object paramsObject = initRequest.get(PARAMS_JSON_KEY);

		if(paramsObject instanceof JSONArray) {
			parameters = (JSONArray) paramsObject;
			if(parameters != null) {
				String s = encodeParams(parameters);
				if(s != null && s.length() >0) {
					if(!url.contains("?")) {
						url += "?"+s;
					}else {
						url += "&"+s;
					}
				}
			}
		}


		client = new PluginHttpServiceImpl();

		// Any exception during the check, such as an unreachable host, leaves initialized false
		// instead of failing init; the response is returned either way.
		try {
			boolean connectionOk = verifyConnection();
			initialized = connectionOk;
		} catch (Exception ex) {
			initialized = false;
		}

		return response;
	}

	private static SSLContext createTrustAllSSLContext() throws Exception {

		TrustManager[] trustAllCerts = new TrustManager[] { new X509ExtendedTrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String string, Socket socket)
					throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String string, Socket socket)
					throws CertificateException {
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String string, SSLEngine sslEngine)
					throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String string, SSLEngine sslEngine)
					throws CertificateException {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

			}
		} };
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new java.security.SecureRandom());
		return sc;
	}

	protected boolean verifyConnection() throws Exception {
		if(client != null && url != null) {

			String verificationUrl = url;

			// removing any parameters, and just send non params call to
			// verify connection

			int index = verificationUrl.indexOf("?");

			if(index != -1) {
				verificationUrl = verificationUrl.substring(0, index);
			}

			ZalmeRioHttpMessageProperties message = new ZalmeRioHttpMessageProperties();
			message.setCallType(CallType.GET);
			message.setBaseUrl(verificationUrl);
			ZalmeRioHttpResponse zalmeRioHttpResponse = client.sendMessage(message);

			return zalmeRioHttpResponse.getStatusCode() == 200;

		}else {
			return false;
		}
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {


		return null;
	}

	@Override
	public String getName() {
		return "http";
	}

	/**
	 * Returns success without sending while the buffer holds fewer than numberOfEventsToBuffer
	 * messages; when it reaches that size, the whole buffer goes out as one JSON array body. With
	 * a buffer size of 3, the first two calls return true at once and the third sends a
	 * three-element array.
	 */
	@Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception {
		ForwardedDataResponse response = new ForwardedDataResponse();

		if(initialized && client!= null) {

			String entityAsStr = null;

			if(messages == null) {
				messages = new JSONArray();
			}

			// With wrapping on, a message is stored as {"message": value}, using the JSON form
			// when present and the raw string otherwise.
			if(shouldWrapWithMessage) {
				Object message = null;
				if(data.getJsonMessage() != null) {
					message = data.getJsonMessage();
				}else {
					message = data.getMessage();
				}


				JSONObject jsonObj = new JSONObject();
				jsonObj.put("message", message);

				messages.add(jsonObj);

			}else {
				if(data.getJsonMessage() != null) {
					messages.add(data.getJsonMessage());
				}else {
					entityAsStr = data.getMessage();
					// A plain string shaped like a JSON object is parsed, so it is embedded as an
					// object and not as a quoted string; if parsing fails, the raw string is
					// buffered instead.
					if(entityAsStr.startsWith("{") && entityAsStr.endsWith("}")) {
						try {
							JSONObject obj = (JSONObject) parser.parse(entityAsStr);
							if(obj != null) {
								messages.add(obj);
							}else {
								messages.add(entityAsStr);
							}
						} catch (Exception e) {
							messages.add(entityAsStr);
						}
					}else {
						messages.add(entityAsStr);	
					}
				}
			}
			
			if(messages.size() < numberOfEventsToBuffer) {
				// still we didn't reach the required buffer size, so we consider this
				// a success till we have enough to send
				response.setStatus(true);
				return response;
			}

			// The buffer is cleared before sending, so messages from a request that throws or
			// fails are not retried.
			entityAsStr = messages.toString();
			messages.clear();

			ZalmeRioHttpResponse zalmeRioHttpResponse = executeRequest(entityAsStr);

			int code = zalmeRioHttpResponse.getStatusCode();
			// Any 2xx code counts as success here, while verifyConnection needs exactly 200.
			boolean ok = code >= 200 && code <300;
			response.setStatus(ok);
			// the response for now is ignored.

		}else {
			// Before init, or after a failed connection check, every call reports an error and
			// buffers nothing.
			response.setStatusError();
		}

		return response;
	}

	/**
	 * Sends one request with the configured method, the full url including any appended query
	 * string, the configured headers plus a JSON Content-Type, and the given string as the body.
	 */
	protected ZalmeRioHttpResponse executeRequest(String entityAsStr) throws Exception {
		ZalmeRioHttpMessageProperties httpReq = new ZalmeRioHttpMessageProperties();
		httpReq.setCallType(CallType.valueOf(method.toUpperCase()));
		httpReq.setBaseUrl(url);

		headerMap.put("Content-Type", "application/json");
		httpReq.setHeaderProperties(headerMap);


		httpReq.setParams(params );
		httpReq.setBodyContentType(BodyContentType.STRING);
		httpReq.setMessageBody(entityAsStr);

		return client.sendMessage(httpReq);

	}

	protected ForwardedDataResponse internalForwardData0(DataMessage data) throws Exception {
		ForwardedDataResponse response = new ForwardedDataResponse();

		if(initialized && client!= null) {

			String entityAsStr = null;

			if(shouldWrapWithMessage) {
				Object message = null;
				if(data.getJsonMessage() != null) {
					message = data.getJsonMessage();
				}else {
					message = data.getMessage();
				}


				JSONObject jsonObj = new JSONObject();
				jsonObj.put("message", message);
				entityAsStr = jsonObj.toString();

			}else {
				if(data.getJsonMessage() != null) {
					entityAsStr = data.getJsonMessage().toString();
				}else {
					entityAsStr = data.getMessage();
				}
			}

			HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(url));

			builder.method(this.method.toUpperCase(),  HttpRequest.BodyPublishers.ofString(entityAsStr));
			builder.header("Content-Type", "application/json");

			if(headers != null) {
				try {
					for(Object key: headers) {
						if(key instanceof JSONObject) {
							JSONObject param = (JSONObject) key;
							builder.header(param.get("key").toString(), param.get("value").toString());
						}
					}
				}catch(Exception ex) {

				}
			}

			HttpRequest request = builder.build();


			HttpResponse<String> clientRes = null;
			int code = clientRes.statusCode();
			boolean ok = code >= 200 && code <300;
			response.setStatus(ok);
			// the response for now is ignored.

		}else {
			response.setStatusError();
		}

		return response;
	}

	/**
	 * Joins object entries as URL-encoded key=value pairs separated by "&" and skips any other
	 * entry; an exception ends the loop and returns whatever was built so far, which may be empty.
	 */
	private static String encodeParams(JSONArray arr) throws Exception {
		StringBuilder result = new StringBuilder();
		try {
			for(Object key: arr) {

				if(key instanceof JSONObject) {
					JSONObject param = (JSONObject) key;
					if (result.length() > 0) {
						result.append("&");
					}
					result.append(URLEncoder.encode(param.get("key").toString(), "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode(param.get("value").toString(), "UTF-8"));
				}
			}
		}catch(Exception ex) {

		}
		return result.toString();
	}

	@Override
	public boolean close() {
		// Flushes any buffered messages in one last request, ignores its failure, and returns true
		// in every case.
		if(messages != null && !messages.isEmpty()) {
			String entityAsStr = messages.toString();
			messages.clear();

			try {
				executeRequest(entityAsStr);
			} catch (Exception e) {
			}

		}

		return true;
	}
}
