/*
 * Runs the SDK client against the server's web layer, which start() brings up on a free loopback
 * port with a user "sdk" whose password is "secret". Each client test calls run(), which builds
 * the client's Properties from key/value pairs, captures standard output and checks the boolean
 * that execute() returns. The last two tests skip the client and drive a ZalmeRioMessageExecuter
 * directly, first against the real server and then against a small HTTP node that writes its own
 * reply. The static fields are shared by every test, and stop() restores the trust store
 * properties that were saved in start().
 */
package com.zalmerio.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zalmerio.TestRoot;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.web.ZalmerioWebServer;

/** The SDK client against the server's web layer started on a free loopback port. */
class ZalmeRioSDKClientTest
{
	static Server server;
	static String url;
	/**
	 * Holds the trust store properties as they were before any test ran, so stop() can put them
	 * back.
	 */
	static Properties sslProps = new Properties();

	@BeforeAll
	static void start() throws Exception
	{
		TestRoot.init();
		// Only keys that are already set are saved, so a key that was unset before the tests stays
		// cleared after stop().
		for(String key : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
		{
			if(System.getProperty(key) != null) sslProps.setProperty(key, System.getProperty(key));
		}
		// The realm user and password registered here are the credentials the successful calls
		// pass.
		ZalmerioSecurityManager.getInstance().getZalmerioRealm().addUser(new ZalmerioUser("sdk", "SDK user"), "secret");
		int port = TestRoot.freePort();
		server = ZalmerioWebServer.start(port);
		url = "http://127.0.0.1:" + port + "/logeye";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		// the SDK client sets the trust store properties; give the JVM back its own
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		// After the clear, putAll writes back only the saved values.
		System.getProperties().putAll(sslProps);
	}

	/**
	 * Reads keyValues in pairs, so the array must have an even length or the loop throws
	 * ArrayIndexOutOfBoundsException; a later pair overrides zalmerioURL, as the HTTPS test does.
	 */
	static String run(boolean expected, String... keyValues)
	{
		Properties prop = new Properties();
		prop.setProperty("zalmerioURL", url);
		for(int i = 0; i < keyValues.length; i += 2) prop.setProperty(keyValues[i], keyValues[i + 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The stream auto-flushes, so the captured text is complete before the assertion reads it.
		System.setOut(new PrintStream(out, true));
		try
		{
			ZalmeRioSDKClient client = new ZalmeRioSDKClient();
			client.init(prop);
			boolean result = client.execute();
			// The captured output is the assertion message, so a failure shows what the client
			// printed.
			assertTrue(result == expected, out.toString());
		}
		finally
		{
			// Restoring in finally keeps System.out intact even when the assertion throws.
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void sendsTheApiMessageAndPrintsTheReply()
	{
		// With printResponse set, the reply is printed to the captured output, and the test
		// expects it to contain an empty JSON object.
		String out = run(true, "api", "FluxNodeStatus", "user", "sdk", "password", "secret", "printResponse", "true",
				"telemetryListenerUrl", "http://127.0.0.1:1/listener");
		assertTrue(out.contains("{}"), out);
		assertTrue(out.contains("Client: finished sdk client with api FluxNodeStatus"), out);
	}

	@Test
	void refusesAWrongPasswordAnUnknownApiAndAClientNotLoggedIn()
	{
		// Three refusals: the wrong password, an api name the server rejects, and a call with no
		// user or password at all.
		assertTrue(run(false, "api", "FluxNodeStatus", "user", "sdk", "password", "wrong", "writeErrors", "false").contains("Login failed for user sdk"));
		assertTrue(run(false, "api", "noSuchApi", "user", "sdk", "password", "secret").contains("Server error: unknown api noSuchApi"));
		assertTrue(run(false, "api", "FluxNodeStatus").contains("Server error: Not logged in"));
	}

	@Test
	void sendsNothingToAServerWhoseCertificateIsNotTrusted() throws Exception
	{
		// Port 0 lets the system pick a free port, and the handler counts every request that
		// reaches it.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(TestRoot.selfSignedContext()));
		AtomicInteger requests = new AtomicInteger();
		https.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		https.start();
		try
		{
			run(false, "zalmerioURL", "https://127.0.0.1:" + https.getAddress().getPort() + "/logeye", "api", "FluxNodeStatus",
					"user", "sdk", "password", "secret", "writeErrors", "false");
			// Zero requests means the client sent no HTTP request to this server.
			assertEquals(0, requests.get());
		}
		finally
		{
			https.stop(0);
		}
	}

	/**
	 * Compression is turned off, which matches the node below that writes a plain
	 * ObjectOutputStream.
	 */
	static ZalmeRioMessageExecuter executer(String zalmerioURL)
	{
		Properties prop = new Properties();
		prop.setProperty("zalmerioURL", zalmerioURL);
		prop.setProperty("compressTraffic", "false");
		return new ZalmeRioHttpClientCommunication(prop).createZalmeRioMessageExecuter();
	}

	@Test
	void aMessageHoldingAClassOfNeitherZalmeRioNorTheJdkIsReadAtNeitherEnd() throws Exception
	{
		ZalmeRioMessage login = new ZalmeRioMessage(ZalmeRioClientCommunication.LOGIN_HANDLER_KEY);
		login.setProperty("user", "sdk");
		login.setProperty("password", "secret");
		// The login data is a JSONObject, and the test expects the server to answer with an error
		// and no session id.
		login.setData(new JSONObject());
		ZalmeRioMessageExecuter toServer = executer(url);
		toServer.sendMessage(login);
		ZalmeRioMessage reply = toServer.receiveMessage();
		assertNull(reply.getSessionId());
		assertNotNull(reply.getError());

		HttpServer node = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		node.createContext("/", exchange -> {
			ZalmeRioMessage answer = new ZalmeRioMessage();
			answer.setData(new JSONObject());
			// A length of 0 makes HttpServer send the body chunked, since its size is not known in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			try(ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody()))
			{
				// The node writes an int, the message and another int, in that order, and its
				// message data is again a JSONObject.
				out.writeInt(1);
				out.writeObject(answer);
				out.writeInt(0);
			}
		});
		node.start();
		try
		{
			ZalmeRioMessage received = executer("http://127.0.0.1:" + node.getAddress().getPort() + "/logeye").receiveMessage();
			// The client yields no data and reports the fixed error text instead of the node's
			// message.
			assertNull(received.getData());
			assertEquals("Unable to receive message", received.getError());
		}
		finally
		{
			node.stop(0);
		}
	}
}
