package com.zalmerio.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zalmerio.TestRoot;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.web.ZalmerioWebServer;

/** The SDK client against the server's web layer started on a free loopback port. */
class ZalmeRioSDKClientTest
{
	static Server server;
	static String url;
	static Properties sslProps = new Properties();

	@BeforeAll
	static void start() throws Exception
	{
		TestRoot.init();
		for(String key : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
		{
			if(System.getProperty(key) != null) sslProps.setProperty(key, System.getProperty(key));
		}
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
		System.getProperties().putAll(sslProps);
	}

	static String run(boolean expected, String... keyValues)
	{
		Properties prop = new Properties();
		prop.setProperty("zalmerioURL", url);
		for(int i = 0; i < keyValues.length; i += 2) prop.setProperty(keyValues[i], keyValues[i + 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			ZalmeRioSDKClient client = new ZalmeRioSDKClient();
			client.init(prop);
			boolean result = client.execute();
			assertTrue(result == expected, out.toString());
		}
		finally
		{
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void sendsTheApiMessageAndPrintsTheReply()
	{
		String out = run(true, "api", "FluxNodeStatus", "user", "sdk", "password", "secret", "printResponse", "true",
				"telemetryListenerUrl", "http://127.0.0.1:1/listener");
		assertTrue(out.contains("{}"), out);
		assertTrue(out.contains("Client: finished sdk client with api FluxNodeStatus"), out);
	}

	@Test
	void refusesAWrongPasswordAnUnknownApiAndAClientNotLoggedIn()
	{
		assertTrue(run(false, "api", "FluxNodeStatus", "user", "sdk", "password", "wrong", "writeErrors", "false").contains("Login failed for user sdk"));
		assertTrue(run(false, "api", "noSuchApi", "user", "sdk", "password", "secret").contains("Server error: unknown api noSuchApi"));
		assertTrue(run(false, "api", "FluxNodeStatus").contains("Server error: Not logged in"));
	}

	@Test
	void sendsNothingToAServerWhoseCertificateIsNotTrusted() throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now - 60000), new Date(now + 3600000), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("key", pair.getPrivate(), password, new Certificate[] {cert});
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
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
			assertEquals(0, requests.get());
		}
		finally
		{
			https.stop(0);
		}
	}
}
