/*
 * Performs one HTTP call per sendMessage. It adds URL-encoded parameters to the base URL, applies
 * the method, timeouts and headers, writes a body for POST and PUT, then reads the whole reply,
 * from the error stream for codes of 400 and up. The status, text and headers are returned in a
 * new response object, and the code and text are also kept in fields that the two getters expose.
 * The connection is disconnected whether the call succeeds or throws.
 */
package zalmerio.eye.plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

/**
 * The host's HTTP service for plugins: sends the described request with an HttpURLConnection and keeps the last
 * response code and content.
 */
public class PluginHttpServiceImpl implements ZalmeRioHttpService
{
	/**
	 * Stay -1 and null until a call gets a reply; each later call on this instance replaces them.
	 */
	protected int responseCode = -1;
	protected String response;

	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception
	{
		// Charset for the query, body and response text; UTF-8 when none is named.
		Charset charset = messageProperties.getCharset() == null ? StandardCharsets.UTF_8 : Charset.forName(messageProperties.getCharset());
		String query = encode(messageProperties.getParams(), messageProperties.isIgnoreEmptyParams(), charset);
		String url = messageProperties.getBaseUrl();
		if(!query.isEmpty())
		{
			// Uses & when the base URL already has a query. Example: a base URL ending in ?x=1
			// with the param y=2 ends in ?x=1&y=2.
			url += (url.contains("?") ? "&" : "?") + query;
		}

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			connection.setRequestMethod(messageProperties.getCallType().name());
			// A negative timeout leaves the connection's default in place.
			if(messageProperties.getConnectTimeout() >= 0) connection.setConnectTimeout(messageProperties.getConnectTimeout());
			if(messageProperties.getReadTimeout() >= 0) connection.setReadTimeout(messageProperties.getReadTimeout());
			if(messageProperties.getHeaderProperties() != null)
			{
				for(Map.Entry<String, String> header : messageProperties.getHeaderProperties().entrySet())
				{
					// With ignoreEmptyHeaders set, null or empty header values are not sent.
					if(messageProperties.isIgnoreEmptyHeaders() && (header.getValue() == null || header.getValue().isEmpty())) continue;
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			byte[] body = getBody(messageProperties, charset);
			// Output is enabled only when there is a body, so GET and DELETE send none, while POST
			// and PUT with no message body still send an empty one.
			if(body != null)
			{
				connection.setDoOutput(true);
				try(OutputStream out = connection.getOutputStream())
				{
					out.write(body);
				}
			}

			responseCode = connection.getResponseCode();
			// The error stream can be null, in which case the response text is empty; a status of
			// 400 or more is returned, not thrown.
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if(in != null)
			{
				try(InputStream input = in)
				{
					input.transferTo(content);
				}
			}
			response = content.toString(charset);

			ZalmeRioHttpResponse httpResponse = new ZalmeRioHttpResponse();
			httpResponse.setStatusCode(responseCode);
			httpResponse.setContent(response);
			httpResponse.setResponseHeaderFields(connection.getHeaderFields());
			return httpResponse;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The body to send for POST and PUT, in the form the body content type names; null for GET and DELETE. */
	protected byte[] getBody(ZalmeRioHttpMessageProperties messageProperties, Charset charset)
	{
		Object messageBody = messageProperties.getMessageBody();
		switch(messageProperties.getCallType())
		{
			case POST:
			case PUT:
				break;
			default:
				return null;
		}
		// An empty body rather than null, so POST and PUT still open the output stream.
		if(messageBody == null) return new byte[0];
		// Only a byte[] under BYTE_ARRAY, or a Map under X_WWW_FORM_URL_ENCODED, gets special
		// handling; every other body is sent as its toString text in the charset.
		if(messageProperties.getBodyContentType() == BodyContentType.BYTE_ARRAY && messageBody instanceof byte[])
		{
			return (byte[])messageBody;
		}
		if(messageProperties.getBodyContentType() == BodyContentType.X_WWW_FORM_URL_ENCODED && messageBody instanceof Map)
		{
			@SuppressWarnings("unchecked")
			Map<String, String> form = (Map<String, String>)messageBody;
			return encode(form, false, charset).getBytes(charset);
		}
		return messageBody.toString().getBytes(charset);
	}

	protected static String encode(Map<String, String> params, boolean ignoreEmpty, Charset charset)
	{
		StringBuilder result = new StringBuilder();
		if(params != null)
		{
			for(Map.Entry<String, String> param : params.entrySet())
			{
				// A null value counts as empty and is kept as key= unless ignoreEmpty skips it.
				// Example: a=1 and b=null give a=1&b=, or just a=1 when ignoring empties.
				String value = param.getValue() == null ? "" : param.getValue();
				if(ignoreEmpty && value.isEmpty()) continue;
				if(result.length() > 0) result.append('&');
				result.append(URLEncoder.encode(param.getKey(), charset)).append('=').append(URLEncoder.encode(value, charset));
			}
		}
		return result.toString();
	}

	@Override
	public int getResponseCode()
	{
		return responseCode;
	}

	@Override
	public String getResponse()
	{
		return response;
	}
}
