package zalmerio.eye.plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
<<<<<<< HEAD
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
=======
import java.util.Map;
>>>>>>> main

import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

/**
<<<<<<< HEAD
 * The host's HTTP service for plugins (HttpURLConnection): params go on the query string, the body is written as its
 * content type says, and the answer keeps status, content and headers.
 */
public class PluginHttpServiceImpl implements ZalmeRioHttpService {

	private int responseCode = -1;
	private String response;

	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties props) throws Exception {
		Charset charset = props.getCharset() != null ? Charset.forName(props.getCharset()) : StandardCharsets.UTF_8;
		String url = props.getBaseUrl();
		String query = encode(props.getParams(), props.isIgnoreEmptyParams());
		if (!query.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + query;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection && props.getZalmeRioHttpSecureConnectionParams() != null
				&& !props.getZalmeRioHttpSecureConnectionParams().isValidateCertificateChain()) {
			trustAll((HttpsURLConnection) conn);
		}
		conn.setRequestMethod(props.getCallType() == null ? "GET" : props.getCallType().name());
		if (props.getConnectTimeout() >= 0) {
			conn.setConnectTimeout(props.getConnectTimeout());
		}
		if (props.getReadTimeout() >= 0) {
			conn.setReadTimeout(props.getReadTimeout());
		}
		boolean hasContentType = false;
		for (Map.Entry<String, String> header : props.getHeaderProperties().entrySet()) {
			if (props.isIgnoreEmptyHeaders() && (header.getValue() == null || header.getValue().isEmpty())) {
				continue;
			}
			hasContentType |= header.getKey().equalsIgnoreCase("Content-Type");
			conn.setRequestProperty(header.getKey(), header.getValue());
		}

		byte[] body = body(props, charset);
		if (body != null) {
			if (!hasContentType) {
				conn.setRequestProperty("Content-Type", props.getBodyContentType() == BodyContentType.X_WWW_FORM_URL_ENCODED
						? "application/x-www-form-urlencoded" : "application/json");
			}
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}
		}

		ZalmeRioHttpResponse result = new ZalmeRioHttpResponse();
		responseCode = conn.getResponseCode();
		result.setStatusCode(responseCode);
		result.setResponseHeaderFields(conn.getHeaderFields());
		InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
		response = in == null ? "" : read(in, charset);
		if (props.getResponseLineSeparator() != null) {
			response = response.lines().collect(Collectors.joining(props.getResponseLineSeparator()));
		}
		result.setContent(response);
		conn.disconnect();
		return result;
	}

	@Override
	public int getResponseCode() {
=======
 * The host's HTTP service for plugins: sends the described request with an HttpURLConnection and keeps the last
 * response code and content.
 */
public class PluginHttpServiceImpl implements ZalmeRioHttpService
{
	protected int responseCode = -1;
	protected String response;

	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception
	{
		Charset charset = messageProperties.getCharset() == null ? StandardCharsets.UTF_8 : Charset.forName(messageProperties.getCharset());
		String query = encode(messageProperties.getParams(), messageProperties.isIgnoreEmptyParams(), charset);
		String url = messageProperties.getBaseUrl();
		if(!query.isEmpty())
		{
			url += (url.contains("?") ? "&" : "?") + query;
		}

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			connection.setRequestMethod(messageProperties.getCallType().name());
			if(messageProperties.getConnectTimeout() >= 0) connection.setConnectTimeout(messageProperties.getConnectTimeout());
			if(messageProperties.getReadTimeout() >= 0) connection.setReadTimeout(messageProperties.getReadTimeout());
			if(messageProperties.getHeaderProperties() != null)
			{
				for(Map.Entry<String, String> header : messageProperties.getHeaderProperties().entrySet())
				{
					if(messageProperties.isIgnoreEmptyHeaders() && (header.getValue() == null || header.getValue().isEmpty())) continue;
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			byte[] body = getBody(messageProperties, charset);
			if(body != null)
			{
				connection.setDoOutput(true);
				try(OutputStream out = connection.getOutputStream())
				{
					out.write(body);
				}
			}

			responseCode = connection.getResponseCode();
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
		if(messageBody == null) return new byte[0];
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
>>>>>>> main
		return responseCode;
	}

	@Override
<<<<<<< HEAD
	public String getResponse() {
		return response;
	}

	private static byte[] body(ZalmeRioHttpMessageProperties props, Charset charset) throws Exception {
		Object body = props.getMessageBody();
		if (body == null || props.getCallType() == null || props.getCallType().name().equals("GET")) {
			return null;
		}
		switch (props.getBodyContentType()) {
		case BYTE_ARRAY:
			return (byte[]) body;
		case X_WWW_FORM_URL_ENCODED:
			@SuppressWarnings("unchecked")
			Map<String, String> form = (Map<String, String>) body;
			return encode(form, false).getBytes(charset);
		default:
			return body.toString().getBytes(charset);
		}
	}

	private static String encode(Map<String, String> map, boolean ignoreEmpty) {
		if (map == null) {
			return "";
		}
		return map.entrySet().stream()
				.filter(e -> !(ignoreEmpty && (e.getValue() == null || e.getValue().isEmpty())))
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}

	private static String read(InputStream in, Charset charset) throws Exception {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(charset);
		}
	}

	private static void trustAll(HttpsURLConnection conn) throws Exception {
		TrustManager[] trustAll = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, trustAll, null);
		conn.setSSLSocketFactory(ctx.getSocketFactory());
		conn.setHostnameVerifier((host, session) -> true);
	}
=======
	public String getResponse()
	{
		return response;
	}
>>>>>>> main
}
