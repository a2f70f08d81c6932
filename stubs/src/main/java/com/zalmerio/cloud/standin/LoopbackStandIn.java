/*
 * Base of the stand-ins for outside cloud services (AwsStandIn, AppEngineStandIn): a plain HTTP server on loopback,
 * started on the port given (0 for a free one), that hands every request to the stand-in, which answers it from the
 * JSON data given to it.
 */
package com.zalmerio.cloud.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LoopbackStandIn {

	protected final JsonNode data;
	private HttpServer server;

	protected LoopbackStandIn(JsonNode data) {
		this.data = data;
	}

	/** Starts on the loopback port given (0 for a free one). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected abstract void handle(HttpExchange ex) throws IOException;

	/** The parameters of a query string or form body (null for none). */
	protected static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
