/*
 * Tests the Kafka listener plugin end to end against one embedded broker that all tests share. A
 * single producer writes records with chosen partitions and timestamps, listeners are built
 * through the plugin manager from JSON configurations, and forwarded records are collected in a
 * blocking queue. Before each test the plugin's cache directory is emptied, but only after every
 * listener poll thread has ended, so offsets and marker files from one test do not leak into the
 * next. Tests that restart a listener wait for its offsets file, so that the second listener
 * resumes from it. The last two tests go through the address book and the listeners manager
 * instead, and read what the listener stored on disk.
 */
package com.zalmerio.plugins.impl.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.LogInfoQuery;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarder;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import zalmerio.TestRoot;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.listeners.PluginListenerMultiStoreDataSourceReader;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubtypes;

/** plugin "kafka", loaded by the plugin host, creates the Kafka listener, which hands each record of its topics to the host's forwarder. */
class KafkaListenerTest {

	private static EmbeddedKafkaBroker broker;
	private static KafkaProducer<String, String> producer;

	/**
	 * The same key both creates every listener and locates the plugin's cache directory.
	 */
	private static final PluginKey KEY = new PluginKey("kafka", KafkaListener.MY_ID);
	private static Path templates;
	/**
	 * Set fresh before each test; the listener keeps its offsets here and reads its goToEnd and
	 * goToStart marker files from here.
	 */
	private Path cache;

	@BeforeAll
	static void startBroker() throws Exception {
		templates = TestRoot.init().resolve("plugins/system/kafka/templates");
		broker = new EmbeddedKafkaBroker();
		// Every topic gets two partitions so tests can place records on partition 0 or 1; each
		// test uses its own topic and group id, so stored offsets never cross tests.
		broker.createTopics(2, "orders", "app-a", "app-b", "other", "retry", "marks", "stored", "restarted");
		Properties p = new Properties();
		p.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBootstrapServers());
		p.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		p.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		// Records are sent with null keys, so only the value serializer matters in practice.
		producer = new KafkaProducer<>(p);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		// The producer is closed first so that its close still reaches a running broker.
		producer.close();
		broker.close();
	}

	/** Each test is a new account: no offsets kept by another. */
	@BeforeEach
	void emptyCache() throws Exception {
		// A poll thread left over from the previous test writes its offsets file when it ends,
		// which could land after the wipe; waiting first prevents that.
		assertTrue(pollThreadsEnded());
		// The cache path is looked up through a configuration of the same plugin key with empty
		// content.
		cache = Path.of(PluginManager.getInstance().createConfigurationDetails(KEY, "", ConfigurationFileType.JSON).getCachePath());
		try (Stream<Path> files = Files.walk(cache)) {
			// Deletes children before parents but keeps the cache directory itself, since the
			// marker test creates files directly in it.
			files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(cache)).forEach(f -> f.toFile().delete());
		}
	}

	@Test
	void forwardsRecordsOfBothPartitionsAndResumesAfterStoredOffsets() throws Exception {
		BlockingQueue<PluginDataForwarderMessage> got = new LinkedBlockingQueue<>();
		send("orders", 0, 1000L, "first");
		send("orders", 1, 2000L, "second");

		// config() adds auto.offset.reset=earliest, which lets this new group read the two records
		// sent before it started.
		Listener listener = startListener(config("topics", "orders", "group.id", "orders-group"), got::add);
		List<PluginDataForwarderMessage> messages = take(got, 2);
		// The two partitions are consumed in no fixed order, so the messages are sorted by record
		// timestamp: 1000 comes first and 2000 second.
		messages.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
		assertEquals("first", messages.get(0).getMessage());
		assertEquals(1000L, messages.get(0).getTimestamp());
		assertEquals("orders", messages.get(0).getExtraInfo());
		assertEquals(broker.getBootstrapServers().replace(':', '_'), messages.get(0).getHost());
		assertEquals("second", messages.get(1).getMessage());
		assertTrue(listener.stop());
		assertTrue(listener.isStopped());
		// Offsets are written when the poll thread ends, so the second listener is started only
		// once the file exists.
		waitForOffsetsFile();

		send("orders", 0, 3000L, "third");
		send("orders", 1, 4000L, "fourth");
		// Same group and same cache: the listener resumes after the stored offsets, so only third
		// and fourth arrive, and the empty two-second poll after them shows first and second were
		// not sent again.
		listener = startListener(config("topics", "orders", "group.id", "orders-group"), got::add);
		assertEquals(Set.of("third", "fourth"), values(take(got, 2)));
		assertNull(got.poll(2, TimeUnit.SECONDS));
		listener.stop();
	}

	@Test
	void topicRegexPicksTheMatchingTopics() throws Exception {
		BlockingQueue<PluginDataForwarderMessage> got = new LinkedBlockingQueue<>();
		send("app-a", 0, 1000L, "a");
		send("other", 0, 1000L, "x");
		send("app-b", 1, 1000L, "b");
		// The pattern app-.* matches app-a and app-b but not other, so exactly two records are
		// expected.
		Listener listener = startListener(config("regexTopic", "app-.*", "group.id", "regex-group"), got::add);
		List<PluginDataForwarderMessage> messages = take(got, 2);
		assertNull(got.poll(2, TimeUnit.SECONDS));
		listener.stop();
		Set<String> topics = new TreeSet<>();
		// The extra info of each message is its topic name; topic=value pairs in a sorted set
		// check the pairing without depending on arrival order.
		messages.forEach(m -> topics.add(m.getExtraInfo() + "=" + m.getMessage()));
		assertEquals(Set.of("app-a=a", "app-b=b"), topics);
	}

	@Test
	void aFailedForwardIsRetriedAndTheListenerGoesOn() throws Exception {
		BlockingQueue<PluginDataForwarderMessage> got = new LinkedBlockingQueue<>();
		AtomicInteger calls = new AtomicInteger();
		send("retry", 0, 1000L, "r1");
		send("retry", 0, 2000L, "r2");
		// The forwarder returns false on its first call only (the counter is then 1), so r1 fails
		// once; with the retry forward time at 0, the expected order r1, r2 shows r1 is forwarded
		// again before r2.
		Listener listener = startListener(config("topics", "retry", "group.id", "retry-group", "zalmerio.retryForwardTime", "0"),
				m -> calls.incrementAndGet() > 1 && got.add(m));
		assertEquals(List.of("r1", "r2"), take(got, 2).stream().map(PluginDataForwarderMessage::getMessage).toList());
		// A record on the other partition, sent after the failure, shows the listener kept
		// polling.
		send("retry", 1, 3000L, "r3");
		assertEquals("r3", take(got, 1).get(0).getMessage());
		listener.stop();
	}

	@Test
	void markersInTheCacheDirMoveToTheEndOrTheStart() throws Exception {
		BlockingQueue<PluginDataForwarderMessage> got = new LinkedBlockingQueue<>();
		send("marks", 0, 1000L, "old");
		// With goToEnd present, the new listener skips the already stored old record, so only new,
		// sent after the start, is forwarded.
		Files.createFile(cache.resolve("goToEnd"));
		Listener listener = startListener(config("topics", "marks", "group.id", "marks-group"), got::add);
		send("marks", 0, 2000L, "new");
		assertEquals("new", take(got, 1).get(0).getMessage());
		listener.stop();
		waitForOffsetsFile();

		// goToStart sends the same group back to the beginning despite its stored offsets, so old
		// and new are read again in partition order.
		Files.createFile(cache.resolve("goToStart"));
		listener = startListener(config("topics", "marks", "group.id", "marks-group"), got::add);
		assertEquals(List.of("old", "new"), take(got, 2).stream().map(PluginDataForwarderMessage::getMessage).toList());
		listener.stop();
		// Neither marker file is left in the cache once the listeners have run.
		assertTrue(Files.notExists(cache.resolve("goToStart")) && Files.notExists(cache.resolve("goToEnd")));
	}

	@Test
	void logInfoTakesThePatternOfTheTopicAndNamesTheLogByIt() throws Exception {
		Files.createDirectories(templates);
		// The patterns map file maps a topic name to a log pattern; here orders gets a
		// date-and-text pattern.
		Files.writeString(templates.resolve(KafkaListener.TOPICS_PATTERNS_MAP_FILE), "orders={date:Date,yyyy-MM-dd} {text:Message}\n");
		Listener listener = (Listener) createListener(config("topics", "orders", "group.id", "log-info-group", "splitColumn", "topic"));
		Map<String, String> set = new HashMap<>();
		listener.setLogInfo(new LogInfoQuery() {
			// Only the Extra Info column answers, with the topic and a host joined by
			// EXTRA_INFO_PROP_SPLITTER; setLogInfo takes the topic from it, looks up that topic's
			// pattern and names the log after the topic.
			public Object getColumnValue(String column) { return "Extra Info".equals(column) ? "orders" + KafkaListener.EXTRA_INFO_PROP_SPLITTER + "prodhost" : null; }
			public void setPattern(String pattern) { set.put("pattern", pattern); }
			public void setCharset(String charset) { set.put("charset", charset); }
			public void setTimezoneId(String timezoneId) { set.put("timezone", timezoneId); }
			public void setLogName(String logName) { set.put("name", logName); }
			public void setTemplateId(String templateId) { set.put("template", templateId); }
		});
		assertEquals("{date:Date,yyyy-MM-dd} {text:Message}", set.get("pattern"));
		assertEquals("orders", set.get("name"));
		// No charset is configured anywhere in this test, so UTF-8 is the one setLogInfo supplies
		// itself.
		assertEquals("UTF-8", set.get("charset"));
	}

	@Test
	void anAddedPluginListenerAccountStoresItsRecordsForTheListenerReaders() throws Exception {
		send("stored", 0, 1000L, "s1");
		send("stored", 1, 2000L, "s2");
		// Adding the account through the address book starts its listener without any direct call
		// here; the listener stores each record in a per-topic log file under the account's
		// listener directory.
		AddressBook.getInstance().addAccount(new AccountAdministrationRequest(listenerAccount("kafkaStored", "stored"), null));
		Path file = waitForLines("kafkaStored", "stored", 2);
		AddressBook.getInstance().removeAccount("kafkaStored");
		// Removing the account must also end its poll thread.
		assertTrue(pollThreadsEnded());

		PluginListenerMultiStoreDataSourceReader reader = new PluginListenerMultiStoreDataSourceReader();
		// The reader reads all .log files in the directory of the stored topic file.
		reader.setLinearDs(new MultiFilesDataSource(file.getParent().toString(), "*.log", null));
		// The listener id is the internal listener prefix followed by the account id.
		reader.setLbmId(ListenersManager.INTERNAL_LISTENER_PREFIX + "kafkaStored");
		reader.setListenerAccountInfoId("kafkaStored");
		List<Object> stored = reader.initCollection().getPackets().stream().map(p -> p.getDataSourceResult().getValue()).toList();
		// Each stored line is a fixed prefix, the record timestamp in brackets, then the value;
		// e.g. timestamp 1000 and value s1 give XPLG:[1000]s1.
		assertEquals(List.of("XPLG:[1000]s1", "XPLG:[2000]s2"), stored);
	}

	@Test
	void aSavedPluginListenerAccountConsumesAfterARestart() throws Exception {
		PluginAccount account = listenerAccount("kafkaRestarted", "restarted");
		AddressBook.getInstance().addAccount(new AccountAdministrationRequest(account, null));
		// the restart: the program stops with its listener, and the saved address book loads again
		ListenersManager.getInstance().onRemovePluginListenerAccount(account);
		assertTrue(pollThreadsEnded());
		// The record is sent while no listener runs, so it can only arrive through the listener
		// started by the reload.
		send("restarted", 0, 1000L, "after the restart");
		// Constructing an address book, here as an empty anonymous subclass, loads the saved
		// accounts and so starts the listener again.
		new AddressBook() {
		};
		Path file = waitForLines("kafkaRestarted", "restarted", 1);
		AddressBook.getInstance().removeAccount("kafkaRestarted");
		assertEquals(List.of("XPLG:[1000]after the restart"), Files.readAllLines(file));
	}

	/**
	 * A listener-type account whose user data is the listener configuration: the given topic,
	 * group id topic plus "-group", and splitColumn topic.
	 */
	private static PluginAccount listenerAccount(String id, String topic) {
		PluginAccount account = new PluginAccount(KEY, 0);
		account.setId(id);
		account.setAccountName(id);
		account.setPluginType(PluginSubtypes.Listener);
		account.setUserData(config("topics", topic, "group.id", topic + "-group", "splitColumn", "topic"));
		return account;
	}

	/** Waits (at most 30 s) until the listener of the account has stored the given number of records of the topic; the file of the topic. */
	private static Path waitForLines(String accountId, String topic, int lines) throws Exception {
		Path file = Path.of(ListenersManagerHelper.getDefaultListenerDirectory(accountId), topic + ".log");
		// 300 tries of 100 ms make up the 30 seconds; the file is returned even when the count was
		// never reached, and the caller's assertions fail then.
		for (int i = 0; i < 300 && !(Files.exists(file) && Files.readAllLines(file).size() == lines); i++) {
			Thread.sleep(100);
		}
		return file;
	}

	private Listener startListener(JSONObject json, PluginDataForwarder forwarder) throws Exception {
		Listener listener = (Listener) createListener(json);
		// The forwarder is set before start, since records may be forwarded as soon as polling
		// begins.
		listener.setForwarder(forwarder);
		assertTrue(listener.start());
		return listener;
	}

	private static PluginSubpart createListener(JSONObject json) throws Exception {
		return PluginManager.getInstance().createInitializedSubpart(KEY, json.toJSONString(), ConfigurationFileType.JSON);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject config(String... keyValues) {
		JSONObject json = new JSONObject();
		json.put("host", broker.getBootstrapServers());
		json.put("auto.offset.reset", "earliest");
		for (int i = 0; i < keyValues.length; i += 2) {
			json.put(keyValues[i], keyValues[i + 1]);
		}
		return json;
	}

	private static void send(String topic, int partition, long time, String value) throws Exception {
		// get() waits for the broker's acknowledgement, so the record is stored before the test
		// goes on, e.g. before a listener starts.
		producer.send(new ProducerRecord<>(topic, partition, time, null, value)).get();
	}

	private static List<PluginDataForwarderMessage> take(BlockingQueue<PluginDataForwarderMessage> queue, int n) throws Exception {
		List<PluginDataForwarderMessage> list = new ArrayList<>();
		while (list.size() < n) {
			// Waits up to 30 seconds for each record; a null means that time ran out, and the test
			// fails saying how many arrived.
			PluginDataForwarderMessage m = queue.poll(30, TimeUnit.SECONDS);
			assertTrue(m != null, "only " + list.size() + " of " + n + " records forwarded");
			list.add(m);
		}
		return list;
	}

	private static Set<String> values(List<PluginDataForwarderMessage> messages) {
		Set<String> set = new TreeSet<>();
		messages.forEach(m -> set.add(m.getMessage()));
		return set;
	}

	/** Waits (at most 10 s) until no listener poll thread runs: a stopped listener's thread ends after stop() and writes the offsets file then. */
	private static boolean pollThreadsEnded() throws Exception {
		for (int i = 0; i < 100; i++) {
			// A thread counts as a poll thread when any frame of its stack belongs to a class
			// whose name ends in $KafkaListenerRunnable; 100 tries of 100 ms give the 10 seconds.
			if (Thread.getAllStackTraces().values().stream().noneMatch(
					stack -> Stream.of(stack).anyMatch(f -> f.getClassName().endsWith("$KafkaListenerRunnable")))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The listener keeps its offsets file under the cache dir (in a sub-directory per node) when its poll thread ends. */
	private void waitForOffsetsFile() throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Stream<Path> files = Files.walk(cache)) {
				// Path.endsWith compares whole name elements, so only a file named exactly
				// OFFSETS_FILE_NAME, at any depth, matches.
				if (files.anyMatch(f -> f.endsWith(SaveOffsetsOnRebalance.OFFSETS_FILE_NAME))) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("offsets file not written");
	}

}
