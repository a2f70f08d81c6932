/*
 * Drives each forwarder of the dataforwarder plugin against receivers started inside the test: UDP
 * and TCP sockets (optionally TLS), an embedded Kafka broker, a temporary directory and a JDK HTTP
 * server. The receiver factories open a loopback socket and record its port in the shared
 * lastPort. They start a daemon reader that pushes each datagram or text line into a queue, and
 * register the socket in receivers for the final @AfterAll close. A typical test starts a
 * receiver, reads lastPort at once, builds and initialises a forwarder through the plugin factory,
 * sends messages and polls the queue for what arrived.
 */
package com.zalmerio.plugins.impl.forwarders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.PluginDataForwarderFactory;
import com.zalmerio.plugins.impl.kafka.EmbeddedKafkaBroker;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.productivity.java.syslog4j.util.SyslogUtility;

import zalmerio.TestRoot;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

/**
 * the forwarders of plugin "dataforwarder" deliver messages to local receivers.
 */
class DataForwardersTest {

	/**
	 * Closed once after all tests; the accept threads add connection sockets here too.
	 */
	private static final List<AutoCloseable> receivers = new ArrayList<>();

	@BeforeAll
	static void root() {
		TestRoot.init();
	}

	@AfterAll
	static void closeReceivers() throws Exception {
		for (AutoCloseable receiver : receivers) {
			receiver.close();
		}
	}

	@Test
	void syslogForwarderSendsOverUdpAndTcp() throws Exception {
		BlockingQueue<String> udp = udpReceiver();
		// The next receiver factory overwrites lastPort, so each port is copied right after its
		// receiver is made.
		int udpPort = lastPort;
		BlockingQueue<String> tcp = tcpReceiver(null);
		int tcpPort = lastPort;
		String cls = "com.zalmerio.plugins.impl.forwarders.syslog.SyslogDataForwarder";

		// The UDP configuration is nested under "configuration" while the TCP one is flat, and the
		// test expects both to be read. Priority 11 is facility 1 times 8 plus level 3; without a
		// level, the TCP line gets 14, which is level 6.
		DataForwarder udpForwarder = init(cls, conf("configuration", conf("protocol", "udp", "host", "127.0.0.1", "port", udpPort, "serverityLevel", 3)));
		assertTrue(send(udpForwarder, "disk full"));
		assertEquals("<11>disk full", poll(udp));

		DataForwarder tcpForwarder = init(cls, conf("protocol", "tcp", "host", "127.0.0.1", "port", tcpPort));
		assertTrue(send(tcpForwarder, "user logged in"));
		assertEquals("<14>user logged in", poll(tcp));
		assertTrue(tcpForwarder.close());

		BlockingQueue<String> old = tcpReceiver(null);
		DataForwarder recordForwarder = init("com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.SyslogDataForwarder",
				conf("protocol", "TCP", "host", "127.0.0.1", "port", (long) lastPort));
		assertTrue(send(recordForwarder, "record line"));
		String line = poll(old);
		assertTrue(line.matches("<14>\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d " + Pattern.quote(SyslogUtility.getLocalName()) + " record line"), line);
	}

	@Test
	void filebeatCefForwarderSendsCefOverSyslog() throws Exception {
		BlockingQueue<String> udp = udpReceiver();
		// the log is looked up through the licence check, which refuses here: the event carries the original message only
		DataForwarder forwarder = init("com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.FilebeatCefDataForwarder",
				conf("protocol", "UDP", "host", "127.0.0.1", "port", (long) lastPort, "XPLG_META", conf("lbmId", "log1")));
		assertTrue(send(forwarder, "a=b"));
		String line = poll(udp);
		// The expected record has empty header fields between the pipes after CEF:0, then severity
		// 0, and the '=' of the original message escaped with a backslash.
		assertTrue(line.matches("<14>\\w{3} [ \\d]\\d [\\d:]{8} " + Pattern.quote(SyslogUtility.getLocalName()) + " CEF:0\\|{6}0\\|original=a\\\\=b"), line);
	}

	@Test
	void filebeatCefForwarderKeepsAMultiLineValueInOneRecord() throws Exception {
		BlockingQueue<String> tcp = tcpReceiver(null);
		DataForwarder forwarder = init("com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.FilebeatCefDataForwarder",
				conf("protocol", "TCP", "host", "127.0.0.1", "port", (long) lastPort, "XPLG_META", conf("lbmId", "log1")));
		assertTrue(send(forwarder, "first\nsecond"));
		String line = poll(tcp);
		// The newline reaches the receiver as a backslash and an n, so the line reader still gets
		// one record.
		assertTrue(line.endsWith("|original=first\\nsecond"), line);
	}

	@Test
	void factorySendWithoutTemplateFilesReportsFailure() throws Exception {
		PluginDataForwarderFactory factory = (PluginDataForwarderFactory) PluginManager.getInstance().createInitializedSubpart(
				new PluginKey("dataforwarder", "dataforwarder"), "{\"name\":\"test\",\"class\":\"com.zalmerio.plugins.impl.forwarders.syslog.SyslogDataForwarder\"}",
				ConfigurationFileType.JSON);
		// A send request carrying only a source module yields a failed validation rather than an
		// exception.
		assertFalse(factory.send(new XplgRequest(conf("sourceModule", ZalmeRioModuleType.MONITOR_ALERT))).getValidation());
	}

	@Test
	void socketForwarderSendsOverTcpUdpAndSsl() throws Exception {
		String cls = "com.zalmerio.plugins.impl.forwarders.log4j2.socket.SocketDataForwarder";

		BlockingQueue<String> tcp = tcpReceiver(null);
		// The pattern wraps each message in brackets and ends it with %n, which is what the
		// receiver splits lines on. The JSON message is written as its JSON text.
		DataForwarder tcpForwarder = init(cls, conf("protocol", "tcp", "host", "127.0.0.1", "port", lastPort, "layoutType", "pattern",
				"pattern", "[%m]%n", "useLogHost", false));
		assertTrue(send(tcpForwarder, "plain line"));
		DataMessage json = new DataMessage();
		json.setJsonMessage(conf("user", "alice"));
		assertTrue(tcpForwarder.forwardData(json).isStatusOk());
		assertEquals("[plain line]", poll(tcp));
		assertEquals("[{\"user\":\"alice\"}]", poll(tcp));

		// a pool of two connections: forwarders of the same settings take turns
		BlockingQueue<String> pooled = tcpReceiver(null);
		// Read before the pooled forwarders so the count covers only their connections. Two
		// forwarders with the same settings share a pool of two connections, so exactly two
		// accepts are expected, and arrival order is compared as a set.
		int acceptedBefore = accepted.get();
		JSONObject pooledConf = conf("protocol", "tcp", "host", "127.0.0.1", "port", lastPort, "layoutType", "pattern", "useLogHost", false,
				"advanced", "{\"numberOfConnections\":2}");
		assertTrue(send(init(cls, pooledConf), "one"));
		assertTrue(send(init(cls, pooledConf), "two"));
		assertEquals(Set.of("one", "two"), Set.of(poll(pooled), poll(pooled)));
		assertEquals(2, accepted.get() - acceptedBefore);

		BlockingQueue<String> udp = udpReceiver();
		DataForwarder udpForwarder = init(cls, conf("protocol", "udp", "host", "127.0.0.1", "port", lastPort, "layoutType", "syslog",
				"facility", "LOCAL1", "customLogHost", "web01", "includeNewLine", false));
		DataMessage event = new DataMessage();
		event.setMessage("GET /index.html");
		// This deprecated Date constructor counts years from 1900 and months from zero, in local
		// time, so the expected header shows "Jan  5 10:20:30". LOCAL1 is facility 17, and 17
		// times 8 plus 3 gives 139.
		event.setTimestamp(new Date(125, 0, 5, 10, 20, 30).getTime());
		assertTrue(udpForwarder.forwardData(event).isStatusOk());
		assertEquals("<139>Jan  5 10:20:30 web01 GET /index.html", poll(udp));

		// The forwarder's TLS connection uses the default context, so it is swapped for the
		// self-signed one that also serves the receiver. It is restored in finally so later tests
		// keep the normal default.
		SSLContext previous = SSLContext.getDefault();
		SSLContext tls = TestRoot.selfSignedContext();
		SSLContext.setDefault(tls);
		try {
			BlockingQueue<String> ssl = tcpReceiver(tls);
			DataForwarder sslForwarder = init(cls, conf("protocol", "ssl", "host", "127.0.0.1", "port", lastPort, "layoutType", "rfc5424",
					"appName", "zalmerio", "customLogHost", "db02"));
			assertTrue(send(sslForwarder, "checkpoint done"));
			String line = poll(ssl);
			// 131 is facility 16 times 8 plus 3, and the 1 after it is the RFC 5424 version field.
			assertTrue(line.startsWith("<131>1 "), line);
			assertTrue(line.contains(" db02 zalmerio ") && line.endsWith(" checkpoint done"), line);
		} finally {
			SSLContext.setDefault(previous);
		}
	}

	@Test
	void kafkaForwarderProducesToTopic() throws Exception {
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker();
		receivers.add(broker);
		broker.createTopics(1, "forwarded");
		String[] hostPort = broker.getBootstrapServers().split(":");
		DataForwarder forwarder = init("com.zalmerio.plugins.impl.forwarders.log4j2.kafka.KafkaDataForwarder",
				conf("host", hostPort[0], "port", Integer.parseInt(hostPort[1]), "topic", "forwarded", "pattern", "%m",
						"kafkaProducerProps", "acksXPLGEQall"));
		assertTrue(send(forwarder, "order 17 shipped"));

		Properties props = new Properties();
		props.put("bootstrap.servers", broker.getBootstrapServers());
		props.put("group.id", "test");
		// earliest lets the consumer see the record produced before it subscribed.
		props.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(List.of("forwarded"));
			List<String> values = new ArrayList<>();
			// Polls in half-second steps until a record arrives or 20 seconds pass; an empty list
			// then fails the assertion.
			long end = System.currentTimeMillis() + 20000;
			while (values.isEmpty() && System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> rec : consumer.poll(Duration.ofMillis(500))) {
					values.add(rec.value());
				}
			}
			assertEquals(List.of("order 17 shipped"), values);
		}
	}

	@Test
	void fileForwarderWritesDatedFileAndKeepsTheNewest(@TempDir Path dir) throws Exception {
		// The three old files were last modified nine, eight and seven minutes ago, so the first
		// one is the oldest.
		for (int i = 1; i <= 3; i++) {
			Path old = Files.writeString(dir.resolve("out-2020-01-0" + i + ".log"), "old\n");
			old.toFile().setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
		}
		DataForwarder forwarder = init("com.zalmerio.plugins.impl.forwarders.log4j2.file.FileDataForwarder",
				conf("rollingPattern", dir + "/out-%date{yyyy-MM-dd}.log", "maxNumOfFiles", "2"));
		assertTrue(send(forwarder, "first"));
		assertTrue(send(forwarder, "second"));
		assertTrue(forwarder.close());

		// The file name uses the same date pattern as the rolling pattern. close() runs before
		// this so both lines are on disk.
		Path today = dir.resolve("out-" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertEquals(List.of("first", "second"), Files.readAllLines(today));
		assertFalse(Files.exists(dir.resolve("out-2020-01-01.log")));
		assertTrue(Files.exists(dir.resolve("out-2020-01-02.log")));
	}

	@Test
	void httpForwarderPostsBufferedEventsAndFlushesOnClose() throws Exception {
		BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/events", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Each request becomes one queue entry: the method, raw query, X-Token header and
			// body, separated by spaces.
			bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
					+ exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		receivers.add(() -> server.stop(0));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
		String cls = "com.zalmerio.plugins.impl.forwarders.http.HttpDataForwarder";

		JSONObject conf = conf("url", url, "numberOfEventsToBuffer", 2);
		conf.put("headers", array(conf("key", "X-Token", "value", "t1")));
		conf.put("parameters", array(conf("key", "source", "value", "zalmerio")));
		DataForwarder forwarder = init(cls, conf);
		// init is expected to issue a GET before any event is sent.
		assertTrue(bodies.poll(5, TimeUnit.SECONDS).startsWith("GET "));
		assertTrue(send(forwarder, "a"));
		assertTrue(send(forwarder, "b"));
		// With a buffer of two, the second send triggers one POST holding both events as a JSON
		// array, with the configured header and query parameter.
		assertEquals("POST source=zalmerio t1 [{\"message\":\"a\"},{\"message\":\"b\"}]", bodies.poll(5, TimeUnit.SECONDS));
		assertTrue(send(forwarder, "c"));
		// Closing flushes the single buffered event c in its own POST.
		assertTrue(forwarder.close());
		assertEquals("POST source=zalmerio t1 [{\"message\":\"c\"}]", bodies.poll(5, TimeUnit.SECONDS));

		int closedPort;
		// Binding and then closing a server socket yields a port with no listener, so the
		// forwarder aimed at it reports failure.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		DataForwarder unreachable = init(cls, conf("url", "http://127.0.0.1:" + closedPort + "/events"));
		assertFalse(send(unreachable, "lost"));
	}

	@Test
	void badlyConfiguredForwardersFail() throws Exception {
		JSONObject syslogConf = conf("protocol", "sctp", "host", "127.0.0.1");
		// sctp is not an accepted protocol, so init reports failure instead of throwing.
		assertFalse(create("com.zalmerio.plugins.impl.forwarders.syslog.SyslogDataForwarder", syslogConf).init(syslogConf).isInitOk());

		JSONObject kafkaConf = conf("port", 80, "topic", "t", "throwExceptions", true);
		DataForwarder kafka = create("com.zalmerio.plugins.impl.forwarders.log4j2.kafka.KafkaDataForwarder", kafkaConf);
		// With no host and throwExceptions set, the Kafka forwarder's init throws instead of
		// returning a result.
		assertThrows(IllegalStateException.class, () -> kafka.init(kafkaConf));
	}

	/** A forwarder of the given class, made by the "dataforwarder" plugin that the host loaded from root/plugins/system. */
	private static DataForwarder create(String className, JSONObject conf) throws Exception {
		PluginDataForwarderFactory factory = (PluginDataForwarderFactory) PluginManager.getInstance().createInitializedSubpart(
				new PluginKey("dataforwarder", "dataforwarder"), "{\"name\":\"test\",\"class\":\"" + className + "\"}", ConfigurationFileType.JSON);
		return factory.createDataForwarder(conf);
	}

	private static DataForwarder init(String className, JSONObject conf) throws Exception {
		DataForwarder forwarder = create(className, conf);
		// Asserting here stops a test at its first forwarder that fails to start.
		assertTrue(forwarder.init(conf).isInitOk());
		return forwarder;
	}

	private static boolean send(DataForwarder forwarder, String message) throws Exception {
		DataMessage data = new DataMessage();
		data.setMessage(message);
		return forwarder.forwardData(data).isStatusOk();
	}

	@SuppressWarnings("unchecked")
	private static JSONObject conf(Object... keyValues) {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			// The arguments are key, value pairs; an odd count runs past the end of the array.
			json.put(keyValues[i], keyValues[i + 1]);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		array.addAll(List.of(values));
		return array;
	}

	private static String poll(BlockingQueue<String> queue) throws InterruptedException {
		String value = queue.poll(10, TimeUnit.SECONDS);
		// Waits up to 10 seconds. The marker text lets matches() and endsWith() fail with a
		// message instead of a null pointer error.
		return value == null ? "(nothing received)" : value;
	}

	/**
	 * Port of the receiver made most recently; only the receiver factories write it.
	 */
	private static int lastPort;
	/**
	 * Counts connections accepted across all TCP receivers; tests compare its value before and
	 * after.
	 */
	private static final AtomicInteger accepted = new AtomicInteger();

	private static BlockingQueue<String> udpReceiver() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		receivers.add(socket::close);
		lastPort = socket.getLocalPort();
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		Thread thread = new Thread(() -> {
			// 64 KiB holds any UDP datagram. The buffer is reused, and each packet is copied into
			// a String before the next receive.
			byte[] buf = new byte[65536];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					queue.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					return;
				}
			}
		});
		// Daemon threads do not keep the JVM alive if a socket is never closed.
		thread.setDaemon(true);
		thread.start();
		return queue;
	}

	private static BlockingQueue<String> tcpReceiver(SSLContext tls) throws Exception {
		// With a context, the listener comes from its server socket factory, so connections arrive
		// over TLS; the backlog is 10.
		ServerSocket server = tls == null ? new ServerSocket(0, 10, InetAddress.getLoopbackAddress())
				: tls.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
		receivers.add(server);
		lastPort = server.getLocalPort();
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					accepted.incrementAndGet();
					// Registered so that @AfterAll closes open connections too.
					receivers.add(socket);
					Thread reader = new Thread(() -> {
						// One reader per connection pushes each text line into the queue, and a
						// closed connection ends it quietly.
						try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
							for (String line; (line = in.readLine()) != null;) {
								queue.add(line);
							}
						} catch (Exception e) {
							// connection closed
						}
					});
					reader.setDaemon(true);
					reader.start();
				} catch (Exception e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return queue;
	}
}
