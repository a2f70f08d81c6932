/*
 * Consumes string records from Kafka topics and hands each one to the plugin forwarder as a
 * message, tracking the next offset per partition in a file-backed offsets saver. initialize must
 * run first: it loads an optional topic-to-pattern mapping, parses the JSON configuration, builds
 * and subscribes the consumer, and applies one-shot goToStart or goToEnd marker files. start then
 * launches two threads: one polls, forwards, rewinds on failure and commits, while the other
 * writes the saved offsets to disk every minute. close sets the shared shutdown flag and wakes the
 * consumer, and the polling thread makes the final save and closes the consumer. setLogInfo later
 * uses the topic mapping and configuration to describe how forwarded messages should be parsed.
 */
package com.zalmerio.plugins.impl.kafka;

import com.zalmerio.plugins.common.AbstractListener;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.LogInfoQuery;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.impl.kafka.config.KafkaConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.apache.kafka.common.errors.WakeupException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class KafkaListener extends AbstractListener implements Listener {

    /**
     * Identifier returned by getId.
     */
    public static final String MY_ID = "kafka-listener";
    /**
     * Properties file, read from the configuration directory, whose keys are topic names and whose
     * values are the patterns that setLogInfo assigns to queries for those topics.
     */
    public final static String TOPICS_PATTERNS_MAP_FILE = "patternsMapping.properties";

    /**
     * Separator between fields of a query's "Extra Info" value; getExtraInfoProperties escapes
     * only its first character when building the split regex.
     */
    public final static String EXTRA_INFO_PROP_SPLITTER = "*;*";

    /**
     * Parsed JSON configuration; null until initialize parses one successfully.
     */
    private KafkaConfig config;
    /**
     * Created in initialize and used by the polling thread; other threads only call wakeup, the
     * one KafkaConsumer method meant for cross-thread use.
     */
    private KafkaConsumer<Object, Object> kafkaConsumer;
    private Properties props;
    /**
     * Topic name to pattern mapping; left empty when the mapping file is absent or fails to load.
     */
    private Properties topicsPatterns;
    private Thread listenerThread;
    private Thread offsetsSaverThread;
    public static final String ATT_WAKEUP_TIME = "wakeup.time";

    /**
     * Static and public, so polls are serialized across every KafkaListener instance and any other
     * code that synchronizes on this object.
     */
    public static final Object lock = new Object();

    /**
     * Registered as the rebalance listener on subscribe and holds the next offset to read for each
     * partition number; it is shared by the polling thread, the saver thread and initialize.
     */
    private SaveOffsetsOnRebalance offsetsSaver;
    /**
     * Refreshed on start and after every poll that returns, so a caller can see how long ago the
     * polling thread last completed a poll.
     */
    private long lastTimeAlive;

    @Override
    public boolean initialize(ConfigurationDetails conf, ServiceManager serviceManager) {
        // The base class must be set up first because the error reporting, logging and state flags
        // used below belong to it.
        super.initialize(conf, serviceManager);
        // load patterns config file
        FileInputStream fis = null;
        topicsPatterns = new Properties();
        try {
            // The directory and file name are joined by plain concatenation, so the configuration
            // directory is expected to end with a separator.
            File patternsMapping = new File(conf.getConfigurationDir() + TOPICS_PATTERNS_MAP_FILE);
            if (patternsMapping.exists()) {
                fis = new FileInputStream(patternsMapping);
                topicsPatterns.load(fis);
            }
        } catch (FileNotFoundException e1) {
            setLastErrorMessage("Patterns property file was not found at: " + conf.getConfigurationDir(), e1);
            log.error("Patterns property file was not found at: " + conf.getConfigurationDir(), e1);
        } catch (IOException e) {
            setLastErrorMessage("Patterns property file could not load", e);
            log.error("Patterns property file could not load", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    log.error("Failed to close File Input Stream", e);
                }
            }
        }

        // File-type content is a path relative to the working directory, while JSON-type content
        // is the configuration text itself; any other type leaves json null and falls to the
        // unsupported-type branch.
        JSONParser parser = new JSONParser();
        String jsonPath = null;
        JSONObject json = null;
        try {
            if (conf.getType().equals(ConfigurationFileType.File)) {
                jsonPath = System.getProperty("user.dir") + "/" + conf.getContent();
                json = (JSONObject) parser.parse(new InputStreamReader(new FileInputStream(jsonPath)));
            } else if (conf.getType().equals(ConfigurationFileType.JSON)) {
                json = (JSONObject) parser.parse(conf.getContent());
            }
            if (json != null) {
                config = KafkaConfig.initConfigFromJson(json);
                props = config.extractProperties();
                // When the cache directory exists, offsets are kept in a subdirectory named by the
                // uid-structure property, or the host IP when that is unset, so several hosts can
                // share one cache root; the trailing slash lets the saver append file names.
                String confPath = conf.getCachePath();
                if (confPath != null && confPath.length() > 0) {
                    File f = new File(confPath);
                    if (f.exists()) {
                        String name = System.getProperty("zalmerio.uid.structure");
                        if (name == null) {
                            name = System.getProperty("zalmerio.host.ip");
                        }
                        if (name != null && name.length() > 0) {
                            f = new File(f, name);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                            confPath = f.getPath() + "/";
                        }
                    }
                }
                // Re-initializing replaces the consumer reference; the previous consumer is not
                // closed here.
                if (kafkaConsumer != null) {
                    log.error("Reinit existing kafka listener " + getDescription());
                }
                kafkaConsumer = new KafkaConsumer<>(props);
                offsetsSaver = new SaveOffsetsOnRebalance(confPath, kafkaConsumer);
                // A non-empty topic regex takes precedence over the explicit topic list; with
                // neither, the consumer stays unsubscribed but initialization still reports
                // success.
                if(StringUtils.isNotEmpty(config.getRegexTopic())){
                    kafkaConsumer.subscribe(Pattern.compile(config.getRegexTopic()), offsetsSaver);
                } else if(ArrayUtils.isNotEmpty(config.getTopics())){
                    kafkaConsumer.subscribe(Arrays.asList(config.getTopics()), offsetsSaver);
                } else {
                    setLastErrorMessage("No topics given for Kafka Listener");
                    log.error("No topics given for Kafka Listener");
                }
                // The marker files live directly under the cache path, not the per-host
                // subdirectory, and each one is deleted after it is applied so it acts only once;
                // goToStart wins when both exist.
                File f = null;
                try {
                    f = new File(new File(conf.getCachePath()), "goToStart");
                    if (f.exists()) {
                        // nothing is assigned before the first poll: the offsets saver seeks on assignment, to the beginning when it holds none
                        offsetsSaver.getTopicsOffsets().clear();
                    } else {

                        f = new File(new File(conf.getCachePath()), "goToEnd");
                        if (f.exists()) {
                            // endOffsets returns the offset after the last record, so storing it
                            // makes the saver resume with only records produced from now on.
                            kafkaConsumer.endOffsets(subscribedPartitions()).forEach((partition, offset) -> offsetsSaver.storeOffset(partition.partition(), offset));
                        } else {
                            f = null;
                        }
                    }
                    if (f != null) {
                        f.delete();
                    }
                } catch (Exception e) {
                    // The message names the marker file that was being handled, or says the cache
                    // path could not be located when the error came before any marker was found.
                    String action = f == null ? "locate cache path" : f.getName();
                    setLastErrorMessage("Failed to " + action, e);
                    log.error("Failed to " + action, e);
                }

                // Reached even when the marker handling above failed, since those errors are only
                // reported.
                initialized = true;
                connected = true;
            } else {
                setLastErrorMessage("Failed to initialize KafkaConsumer: configuration file type is not supported");
                log.error("Failed to initialize KafkaConsumer: configuration file type is not supported");
                initialized = false;
            }
        } catch (FileNotFoundException e) {
            setLastErrorMessage("Configuration file of KafkaListener was not found at: " + jsonPath, e);
            log.error("Configuration file of KafkaListener was not found at: " + jsonPath, e);
            initialized = false;
            connected = false;
        } catch (IOException | ParseException e) {
            setLastErrorMessage("Exception accour while trying to parse KafkaListener configuration file", e);
            log.error("Exception accour while trying to parse KafkaListener configuration file", e);
            initialized = false;
            connected = false;
        } catch (Exception e) {
            setLastErrorMessage("Failed to initialize KafkaConsumer", e);
            log.error("Failed to initialize KafkaConsumer", e);
            initialized = false;
            connected = false;
        } catch (Throwable t) {
            setLastErrorMessage("Failed to initialize KafkaConsumer", new Exception(t));
            log.error("Failed to initialize KafkaConsumer", new Exception(t));
            initialized = false;
            connected = false;
        }
        // Logged for failed attempts as well; getDescription yields an empty text when config was
        // never parsed.
        log.info("init kafka listener " + getDescription());
        return initialized;
    }

    /**
     * Asks the broker for every topic's metadata and keeps the partitions of topics this listener
     * subscribes to, matching the whole topic name against the regex when one is set, otherwise
     * requiring an exact entry in the topic list.
     */
    private List<TopicPartition> subscribedPartitions() {
        List<TopicPartition> partitions = new ArrayList<>();
        kafkaConsumer.listTopics().forEach((topic, infos) -> {
            if (StringUtils.isNotEmpty(config.getRegexTopic()) ? topic.matches(config.getRegexTopic()) : ArrayUtils.contains(config.getTopics(), topic)) {
                infos.forEach(info -> partitions.add(new TopicPartition(topic, info.partition())));
            }
        });
        return partitions;
    }

    @Override
    public String getId() {
        return MY_ID;
    }

    /**
     * Synchronized on this listener, while the polling thread writes the field without a lock.
     */
    public synchronized long getLastTimeAlive() {
        return lastTimeAlive;
    }

    @Override
    public boolean start() {
        // Cleared before the threads start because both runnables loop while this flag is false.
        shutdown = false;
        lastTimeAlive = System.currentTimeMillis();
        if(kafkaConsumer != null) {
            listenerThread = new Thread(new KafkaListenerRunnable());
            listenerThread.start();
            offsetsSaverThread = new Thread(new OffsetsSaverRunnable());
            offsetsSaverThread.start();
            log.info("start kafka listener " + getDescription());
            return true;
        }
        return false;
    }

    @Override
    public boolean stop() {
        // The base stop runs first, then close sets shutdown and wakes the consumer.
        super.stop();
        return close();
    }

    @Override
    public boolean close() {
		shutdown = true;
		if(kafkaConsumer == null) {
			return true;
		}
		
		try {
			Thread.sleep(3000);
		} catch(Exception e) {
			
		}
        // wakeup makes a blocked or next poll throw WakeupException; the loop catches it, sees
        // shutdown set, saves offsets and closes the consumer.
        awakeConsumer();
        
        if(offsetsSaver != null) {
            try {
                offsetsSaver.close();
            } catch (IOException e) { 
                log.error("could not close Streams for KafkaCounsmer's offsets cache file", e);
            }
        }
        log.info("close kafka listener " + getDescription());
        return true;
    }

    protected String getDescription() {
        StringBuilder builder = new StringBuilder();
        updateDescription(builder);
        return builder.toString();
    }

    /**
     * Appends host, topic list and group id; the topic list prints as null when a regex
     * subscription is used instead.
     */
    protected void updateDescription(StringBuilder builder) {
        if (config != null) {
            builder.append("host=").append(config.getHost())
                    .append(" ,topics=" + (config.getTopics() == null ? null : Arrays.asList(config.getTopics())))
                    .append(" ,groupId=" + (config.getProp().getProperty("group.id")));
        }
    }

    @Override
    public boolean connect() {
        return connected;
    }

    private void awakeConsumer() {
        if(kafkaConsumer != null) {
            kafkaConsumer.wakeup();
        }
    }
    
    /**
     * Writes the saver's offsets to its file right away and then once a minute until shutdown; a
     * failed write is logged and retried on the next round, and an interrupt ends the thread.
     */
    public class OffsetsSaverRunnable implements Runnable {
        @Override
        public void run() {
            while(!shutdown) {
                try {
                    offsetsSaver.saveOffsetToFile();
                    // Skipping the sleep after shutdown lets the thread end right after its last
                    // write; a shutdown that arrives during the sleep is seen when the sleep ends.
                    if (!shutdown) {
                        Thread.sleep(60000);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (IOException e) {
                    log.error("Failed to save OffsetsSaver file", e);
                }
            }

        }
    }
    /**
     * The polling loop. Records from a poll are forwarded in order; a record that cannot be
     * forwarded even after retries makes the consumer seek back so that record and the rest of the
     * batch are delivered again, and the batch is not committed.
     */
    public class KafkaListenerRunnable implements Runnable {
        @Override
        public void run() {
            String host = config.getHost();

            // Defaults, all times in milliseconds: stats every 5 minutes after a 30-second first
            // delay, a 2000 ms poll timeout and 60 seconds of forward retries.
            boolean createDebugInfo = false;
            boolean isDebug = false;
            long lastDebugTime = -1;
            long debugInterval = 5 * 60 * 1000l;
            long debugFirstDelay = 30 * 1000l;
            int kafkaPoolAmount = 2000;
            long retryForwardTime = 60 * 1000l;
            // A malformed number stops reading the settings here; the ones not yet read keep their
            // defaults.
            try{
                String debugLevel = config.getProp().getProperty("zalmerio.debug.level");
                if(debugLevel != null){
                    // "info" logs periodic per-partition statistics at info level, "debug" logs
                    // them at debug level, and any other value turns them off.
                    if(debugLevel.equals("info")){
                        createDebugInfo = true;
                    } else if(debugLevel.equals("debug")){
                        createDebugInfo = true;
                        isDebug = true;
                    }
                }
                String s = config.getProp().getProperty("zalmerio.debug.interval");
                if(s != null){
                    debugInterval = Long.parseLong(s);
                }
                s = config.getProp().getProperty("zalmerio.debug.firstDelay");
                if(s != null){
                    debugFirstDelay = Long.parseLong(s);
                }
                s = config.getProp().getProperty("kafka.pool.amount");
                if(s != null){
                    kafkaPoolAmount = Integer.parseInt(s);
                }
                s = config.getProp().getProperty("zalmerio.retryForwardTime");
                if(s != null){
                    retryForwardTime = Long.parseLong(s);
                }
                s = config.getProp().getProperty("zalmerio.host.charsToEscape", ":");
                if(s != null && !s.isEmpty() && host != null){
                    host = host.replaceAll("["+ Pattern.quote(s) + "]", "_");
                }
            }catch(Exception e){
                log.error("failed to init debug level", e);
            }
            // Statistics per partition number for the current reporting window; emptied after each
            // report.
            Map<Integer, KafkaPartitionInfo> map = new HashMap<>();
            long start = System.currentTimeMillis();
            while (!shutdown) {
                try {
                    ConsumerRecords<Object, Object> records = null;
                    synchronized (lock) {
                        // Also runs the rebalance listener callbacks, so saved-offset seeks happen
                        // inside this lock.
                        records = kafkaConsumer.poll(Duration.of(kafkaPoolAmount, ChronoUnit.MILLIS));
                    }
                    if (records != null) {
                        lastTimeAlive=System.currentTimeMillis();
                        long lastOffset = -1;
                        int partitionId = -1;
                        boolean failed = false;
                        long timestamp = -1;
                        for (Iterator<ConsumerRecord<Object, Object>> iterator = records.iterator(); iterator.hasNext(); ) {
                            ConsumerRecord<Object, Object> record = iterator.next();
                            // Only String values are forwarded; records of other types are skipped
                            // but can still be covered by the commit below.
                            if (!(record.value() instanceof String)) {
                                continue;
                            }
                            String value = (String) record.value();
                            PluginDataForwarderMessage message = new PluginDataForwarderMessage(
                                    record.timestamp(),
                                    host,
                                    "Kafka Server Application",
                                    record.topic(),
                                    value);
                            boolean messageSent = forwarder.forwardData(message);
                            // Retries every 2 seconds until retryForwardTime has passed since the
                            // first failure, so the default 60000 ms allows about 30 retries; a
                            // value of zero or less disables retrying.
                            long startRetry = messageSent ? 0 : System.currentTimeMillis();
                            while (!messageSent  && retryForwardTime > 0 && (System.currentTimeMillis() - startRetry < retryForwardTime)) {
                                Thread.sleep(2 * 1000l);
                                messageSent = forwarder.forwardData(message);
                            }
                            if (!messageSent) {
                                failed = true;
                                // Collects the offset to return to for each partition: the failed
                                // record's own offset, plus the first remaining offset of any
                                // other partition in the batch, since putIfAbsent keeps the
                                // earliest and records within a partition arrive in order.
                                Map<TopicPartition, Long> rewind = new HashMap<>();
                                rewind.put(new TopicPartition(record.topic(), record.partition()), record.offset());
                                while (iterator.hasNext()) {
                                    ConsumerRecord<Object, Object> rest = iterator.next();
                                    rewind.putIfAbsent(new TopicPartition(rest.topic(), rest.partition()), rest.offset());
                                }
                                for (Map.Entry<TopicPartition, Long> entry : rewind.entrySet()) {
                                    kafkaConsumer.seek(entry.getKey(), entry.getValue());
                                }
                                // The continue below then skips the commit, the statistics and the
                                // idle sleep, and the next poll starts from the rewound positions.
                                break;
                            } else {
                                lastOffset = record.offset();
                                partitionId = record.partition();
                                // Stores offset plus one because the saved value is the next
                                // record to read, following Kafka's committed-offset convention.
                                offsetsSaver.storeOffset(partitionId, lastOffset + 1);
                                timestamp = record.timestamp();
                                if(createDebugInfo){
                                    KafkaPartitionInfo kafkaPartitionInfo = map.get(partitionId);
                                    if(kafkaPartitionInfo == null){
                                        kafkaPartitionInfo = new KafkaPartitionInfo(partitionId);
                                        map.put(partitionId, kafkaPartitionInfo);
                                    }
                                    kafkaPartitionInfo.offset=lastOffset;
                                    kafkaPartitionInfo.timestamp = timestamp;
                                    // Counts characters of the value, not encoded bytes, although
                                    // the total is labelled data.
                                    int length = value.length();
                                    kafkaPartitionInfo.bytes += length;
                                    kafkaPartitionInfo.count += 1;
                                }
                            }
                        }
                        if(failed){
                            continue;
                        }
                        // Commits only when at least one record was forwarded; commitSync commits
                        // the positions reached by the last poll for every assigned partition.
                        if (partitionId != -1 && lastOffset != -1) {
                            offsetsSaver.storeOffset(partitionId, lastOffset + 1);
                            kafkaConsumer.commitSync();
                        }
                        // The first report waits debugFirstDelay from the thread's start and later
                        // ones wait debugInterval from the previous report; checked only after a
                        // poll, so a quiet consumer reports at the next batch.
                        if(createDebugInfo && (lastDebugTime == -1 && (System.currentTimeMillis() - start) > debugFirstDelay ||
                        		lastDebugTime >= 0 && (System.currentTimeMillis() - lastDebugTime) > debugInterval)){
                            StringBuilder builder = new StringBuilder();
                            updateDescription(builder);
                            builder.append(" ,partitions=[");
                            boolean first = true;
                            int total = 0;
                            long totalData = 0;
                            for (Map.Entry<Integer, KafkaPartitionInfo> entry : map.entrySet()) {
                                if(!first){
                                    builder.append(" , ");
                                } else {
                                    first = false;
                                }
                                KafkaPartitionInfo info = entry.getValue();
                                builder.append("{partition=").append(entry.getKey());
                                builder.append(" ,").append("offset=").append(info.offset);
                                builder.append(" ,").append("time=").append(new Date(info.timestamp));
                                builder.append(" ,").append("count=").append(info.count);
                                builder.append(" ,").append("data=").append(info.bytes);
                                builder.append("}");
                                total += info.count;
                                totalData += info.bytes;
                            }
                            builder.append("] ,totalCount=").append(total);
                            builder.append(" ,totalData=").append(totalData);
                            if(isDebug){
                                log.debug(builder.toString());
                            } else{
                                log.info(builder.toString());
                            }
                            lastDebugTime = System.currentTimeMillis();
                            // Clearing makes count and data cover only the window since the
                            // previous report.
                            map.clear();
                        }

                    }
                    try {
                        // Sleeps the configured poll interval only after an empty batch, so a busy
                        // consumer polls again at once.
                        if (records.count() == 0 && config.getPollInterval() > 0 && !shutdown) {
                            Thread.sleep(config.getPollInterval());
                        }
                    } catch (InterruptedException e) {
                        log.error("KafkaListener thread could not sleep", e);
                    }
                } catch (WakeupException e) {
                    setLastErrorMessage("KafkaConsumer had to woke up", e);
                    log.error("KafkaConsumer had to woke up", e);
                } catch (TopicAuthorizationException e) {
                    log.error(e.getMessage(), e);
                    setLastErrorMessage(e.getMessage(), e);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    setLastErrorMessage(e.getMessage(), e);
                }
            }
            try{
                // Saves offsets before closing so the file holds the positions reached by the last
                // forwarded records.
                offsetsSaver.saveOffsetToFile();
                kafkaConsumer.close();
            }catch(IOException e){
                log.error("failed to save offsets to file", e);
            }
        }

        /**
         * Returns the text between the first and second spaces, including the leading space: "a b
         * c" gives " b". Returns an empty string when there are fewer than two spaces.
         */
        private String extractProducerSource(String msg) {
            String src = "";
            int start = msg.indexOf(" ");
            int end = msg.indexOf(" ", start + 1);
            if (start != -1 && end != -1) {
                src = msg.substring(start, end);
            }
            return src;
        }

        /**
         * Seeks every partition to the beginning when the saver holds no offsets; otherwise seeks
         * each partition to the saved offset for its partition number.
         */
        private void dynamicallyAssignOffsets(Collection<TopicPartition> partitions) {
            if (offsetsSaver.getTopicsOffsets().size() == 0) {
                kafkaConsumer.seekToBeginning(partitions);
            } else {
                if (offsetsSaver.getTopicsOffsets() == null && offsetsSaver.getTopicsOffsets().size() <= 0) {
                    kafkaConsumer.seekToBeginning(partitions);
                } else {
                    for (TopicPartition partition : partitions) {
                        kafkaConsumer.seek(partition, offsetsSaver.getTopicsOffsets().get(partition.partition()));
                    }
                }
            }
        }
    }

    /**
     * Statistics for one partition within a reporting window: the last forwarded offset and record
     * timestamp, and running totals of characters and records.
     */
    public static class KafkaPartitionInfo{
        int partitionId = 0;
        long timestamp = 0;
        long offset = 0;
        long bytes = 0;
        int count = 0;

        public KafkaPartitionInfo(int partitionId) {
            this.partitionId = partitionId;
        }
    }

    @Override
    public DataRequestResponse sendDataRequest(DataRequest dataRequest) {
        return null;
    }

    @Override
    public boolean verifyConnection(ConfigurationDetails configurationFile) {
        return false;
    }

    @Override
    public void setLogInfo(LogInfoQuery query) {
        Object extraInfo = query.getColumnValue("Extra Info");
        if (topicsPatterns != null && extraInfo instanceof String) {
            String[] props = getExtraInfoProperties((String) extraInfo);
            String topicStr = props.length > 0 ? props[0] : "";
            if (topicsPatterns.containsKey(topicStr)) {
                query.setPattern(topicsPatterns.getProperty(topicStr));
            } else {
                query.setPattern("{string}");
            }
            query.setCharset(config.getCharset());
            query.setTimezoneId(config.getTimezoneId());
            if (config.getSplitColumn() != null) {
                // The split column is compared case-insensitively and decides whether log names
                // follow the topic or the producer host; the host is used only when a second field
                // exists.
                if (config.getSplitColumn().toLowerCase().equals(KafkaPlugin.TOPIC)) {
                    query.setLogName(topicStr);
                } else if (config.getSplitColumn().toLowerCase().equals("prod.host") && props.length > 1) {
                    String producerHost = props[1];
                    query.setLogName(producerHost);
                }
            }
        }
    }

    /**
     * Splits on a literal "*" followed by any number of ";" and drops empty pieces, so
     * "orders*;*host1" splits into "orders", "" and "host1" and returns "orders" and "host1".
     */
    private String[] getExtraInfoProperties(String extraInfoStr) {
        String[] strArr = extraInfoStr.split("\\" + EXTRA_INFO_PROP_SPLITTER);
        List<String> strList = new ArrayList<>();
        for (String str : strArr) {
            if (str.length() > 0) {
                strList.add(str);
            }
        }
        return strList.toArray(new String[strList.size()]);
    }

}
