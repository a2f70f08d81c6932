/*
 * Stand-in for Google App Engine's AppCfg tool (appengine-tools-api.jar), the "request_logs" action only, as
 * AppEngineLogAdapter runs it: "--num_days=N --email=E --passin [--severity=0] request_logs <war dir> <output file>".
 * It reads the application and version from the war's WEB-INF/appengine-web.xml, asks for the password on standard
 * input, downloads the log lines (newest first) from the App Engine named by "url.appEngine" in the
 * /appengine/driver.properties on its class path (the App Engine stand-in on loopback) and writes them to the file.
 */
package com.google.appengine.tools.admin;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppCfg {

	public static void main(String[] args) throws Exception {
		String email = null;
		String query = "";
		List<String> positional = new ArrayList<String>();
		for (String arg : args) {
			if (arg.startsWith("--email=")) {
				email = arg.substring("--email=".length());
			} else if (arg.startsWith("--num_days=") || arg.startsWith("--severity=")) {
				query += "&" + arg.substring(2);
			} else if (!arg.startsWith("--")) {
				positional.add(arg);
			}
		}
		if (email == null || positional.size() != 3 || !positional.get(0).equals("request_logs")) {
			System.out.println("Usage: AppCfg --email=<email> --passin [--num_days=N] [--severity=N] request_logs <war> <output>");
			System.exit(1);
		}
		System.out.println("Reading application configuration data...");
		String conf = new String(Files.readAllBytes(Paths.get(positional.get(1), "WEB-INF", "appengine-web.xml")), StandardCharsets.UTF_8);
		System.out.println("Beginning to retrieve log records...");
		System.out.print("Password for " + email + ":");
		System.out.flush();
		String password = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).trim();

		Properties settings = new Properties();
		try (InputStream in = AppCfg.class.getResourceAsStream("/appengine/driver.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		URL url = new URL(settings.getProperty("url.appEngine", "https://appengine.google.com") + "/api/request_logs?app_id="
				+ URLEncoder.encode(tag(conf, "application"), StandardCharsets.UTF_8) + "&version="
				+ URLEncoder.encode(tag(conf, "version"), StandardCharsets.UTF_8) + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (connection.getResponseCode() != 200) {
			System.out.println("Unable to retrieve the remote application logs: HTTP " + connection.getResponseCode());
			System.exit(1);
		}
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(positional.get(2))) {
			in.transferTo(out);
		}
		System.out.println("Success.");
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
