/*
 * Runs a single-node Kafka cluster inside the test JVM, acting as both broker and controller, for
 * tests that need a real broker. The constructor picks two loopback ports and builds the server
 * configuration. It then formats the temporary log directory with a fresh cluster id, and only
 * after that starts the raft server. createTopics reaches the server through an admin client on
 * the bootstrap address, and close stops the server and deletes the directory tree. Callers
 * construct it, create their topics, point their clients at getBootstrapServers, and close it when
 * done.
 */
package com.zalmerio.plugins.impl.kafka;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

/**
 * Test helper: one Kafka 3.9 broker+controller in KRaft mode, in this JVM, on free loopback ports.
 * Start one per test class ({@code @BeforeAll}) and {@link #close()} it after.
 */
public class EmbeddedKafkaBroker implements AutoCloseable {

	/**
	 * One temporary directory holds both the metadata log and the data logs; close deletes it with
	 * everything under it.
	 */
	private final Path logDir;
	private final KafkaRaftServer server;
	private final String bootstrapServers;

	public EmbeddedKafkaBroker() throws Exception {
		logDir = Files.createTempDirectory("kafka-kraft");
		// One port serves client traffic on the PLAINTEXT listener, the other serves the
		// controller quorum.
		int brokerPort = freePort();
		int controllerPort = freePort();
		bootstrapServers = "127.0.0.1:" + brokerPort;

		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		// A single voter, node 1 at the controller port, so this node forms the quorum by itself;
		// the id here must match node.id above.
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
		p.put("advertised.listeners", "PLAINTEXT://" + bootstrapServers);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		p.put("log.dirs", logDir.toString());
		// Kafka's internal topics default to a replication factor of 3, which one node cannot
		// meet, so the offsets and transaction topics are brought down to 1.
		p.put("offsets.topic.replication.factor", "1");
		p.put("offsets.topic.num.partitions", "1");
		p.put("transaction.state.log.replication.factor", "1");
		p.put("transaction.state.log.min.isr", "1");
		// No delay before a group's first rebalance, so test consumers get their partitions at
		// once.
		p.put("group.initial.rebalance.delay.ms", "0");
		// Topics exist only when createTopics makes them.
		p.put("auto.create.topics.enable", "false");
		KafkaConfig config = KafkaConfig.fromProps(p, false);

		// KRaft storage must be formatted with a cluster id and node id before the server starts;
		// startup refuses an unformatted log directory.
		new Formatter().setPrintStream(System.out)
				.setClusterId(Uuid.randomUuid().toString())
				.setNodeId(1)
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
				.setControllerListenerName("CONTROLLER")
				.setMetadataLogDirectory(logDir.toString())
				.setDirectories(List.of(logDir.toString()))
				.run();

		server = new KafkaRaftServer(config, Time.SYSTEM);
		server.startup();
	}

	public String getBootstrapServers() {
		return bootstrapServers;
	}

	/** Creates topics with the given number of partitions (replication factor 1) and waits until they exist. */
	public void createTopics(int partitions, String... topics) throws Exception {
		Properties p = new Properties();
		p.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		try (Admin admin = Admin.create(p)) {
			admin.createTopics(Stream.of(topics).map(t -> new NewTopic(t, partitions, (short) 1)).toList()).all().get();
		}
	}

	@Override
	public void close() throws IOException {
		// The server is fully stopped before its files are deleted, so no log file is still open
		// during the walk.
		server.shutdown();
		server.awaitShutdown();
		try (Stream<Path> files = Files.walk(logDir)) {
			// Reverse path order puts children before their parents, so each directory is already
			// empty when its delete runs; a delete that fails is ignored.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the operating system choose a free port; the socket is closed on return so
		// the server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
