/*
 * Stand-in for Google App Engine and its sign-in (ClientLogin): a plain HTTP server on loopback answering the calls
 * AppEngineCloudExpoClient and the AppCfg stand-in make, from the JSON data given to it:
 * ClientLogin (POST /accounts/ClientLogin -> Auth token), /_ah/login?auth= (SACSID cookie), the console pages the
 * driver scrapes (applications "/", versions "/deployment", quota "/dashboard/quotadetails") and the request log
 * download (GET /api/request_logs, basic authentication). Unknown accounts or passwords are refused.
 * Start: java -cp <classes and jars> com.zalmerio.cloud.standin.AppEngineStandIn <port> <data.json>
 * Data: {"accounts":{"<email>":"<password>"},
 *        "applications":[{"id","name","status","versions":[],"metrics":{"<quota>":"<value>"},
 *                         "requests":["<log line, newest first>"],"appLog":["<log line, newest first>"]}]}
 */
package com.zalmerio.cloud.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppEngineStandIn extends LoopbackStandIn {

	private static final Logger logger = LogManager.getLogger(AppEngineStandIn.class);

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public AppEngineStandIn(JsonNode data) {
		super(data);
	}

	public static void main(String[] args) throws Exception {
		AppEngineStandIn standIn = new AppEngineStandIn(new ObjectMapper().readTree(new File(args[1])));
		standIn.start(Integer.parseInt(args[0]));
		logger.info("App Engine stand-in listening on " + standIn.getEndpoint());
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.equals("/accounts/ClientLogin")) {
				if (!validLogin(params.get("Email"), params.get("Passwd"))) {
					send(ex, 403, "text/plain", "Error=BadAuthentication\n");
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.put(token, params.get("Email"));
				// ClientLogin gave distinct SID, LSID and Auth values, but this stub sends one
				// token as all three.
				send(ex, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
			} else if (path.equals("/_ah/login")) {
				String email = tokens.remove(String.valueOf(params.get("auth")));
				if (email == null) {
					send(ex, 403, "text/plain", "Invalid auth token");
					return;
				}
				String session = UUID.randomUUID().toString();
				// Sessions live in memory until the process ends and never expire in this stub,
				// unlike App Engine sign-in cookies, which expire.
				sessions.put(session, email);
				ex.getResponseHeaders().add("Set-Cookie", "SACSID=" + session + "; Path=/");
				send(ex, 200, "text/html", "<html><body>Signed in</body></html>");
			} else if (path.equals("/api/request_logs")) {
				String[] basic = new String(Base64.getDecoder().decode(String.valueOf(ex.getRequestHeaders()
						.getFirst("Authorization")).replace("Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
				JsonNode app = app(params.get("app_id"));
				if (basic.length < 2 || !validLogin(basic[0], basic[1]) || app.isMissingNode()) {
					send(ex, 401, "text/plain", "Unauthorized");
					return;
				}
				StringBuilder lines = new StringBuilder();
				app.path(params.containsKey("severity") ? "appLog" : "requests").forEach(l -> lines.append(l.asText()).append('\n'));
				send(ex, 200, "text/plain", lines.toString());
			} else if (!sessions.containsKey(cookie(ex))) {
				send(ex, 401, "text/html", "<html><body>Sign in to continue</body></html>");
			} else {
				send(ex, 200, "text/html", page(path, params));
			}
		} catch (Exception e) {
			logger.error("App Engine stand-in failed on " + ex.getRequestURI(), e);
			send(ex, 500, "text/plain", "Server Error");
		}
	}

	/** The console pages, in the markup the driver's parser reads. */
	private String page(String path, Map<String, String> params) {
		StringBuilder h = new StringBuilder("<html><body>");
		String appId = String.valueOf(params.get("app_id")).replaceFirst("^s~", "");
		if (path.equals("/deployment")) {
			h.append("<table><tbody>");
			app(appId).path("versions").forEach(v -> h.append("<tr><td class=\"ae-default-version-radio-column\"><input type=\"radio\" value=\"")
					.append(esc(v.asText())).append(".1\"></td><td>").append(esc(v.asText())).append("</td></tr>"));
			h.append("</tbody></table>");
		} else if (path.equals("/dashboard/quotadetails")) {
			h.append("<table class=\"ae-table ae-table-striped ae-quota-requests\"><tbody>");
			app(appId).path("metrics").fields().forEachRemaining(m -> h.append("<tr><td>").append(esc(m.getKey()))
					.append("</td><td>-</td><td>").append(esc(m.getValue().asText())).append("</td></tr>"));
			h.append("</tbody></table>");
		} else {
			h.append("<table><tbody>");
			for (JsonNode app : data.path("applications")) {
				h.append("<tr><td><a href=\"/dashboard?&amp;app_id=s~").append(esc(app.path("id").asText())).append("\">")
						.append(esc(app.path("id").asText())).append("</a></td><td>").append(esc(app.path("name").asText()))
						.append("</td><td>HR</td><td><b>").append(esc(app.path("status").asText())).append("</b></td></tr>");
			}
			h.append("</tbody></table>");
		}
		return h.append("</body></html>").toString();
	}

	private boolean validLogin(String email, String password) {
		return email != null && data.path("accounts").path(email).asText().equals(password);
	}

	private JsonNode app(String id) {
		for (JsonNode app : data.path("applications")) {
			if (app.path("id").asText().equals(id)) {
				return app;
			}
		}
		return data.path("applications").path(-1);
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
			for (String c : header.split(";")) {
				if (c.trim().startsWith("SACSID=")) {
					return c.trim().substring("SACSID=".length());
				}
			}
		}
		return "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		ex.close();
	}
}
