package zalmerio.eye.plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

/**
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
		return responseCode;
	}

	@Override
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
}
