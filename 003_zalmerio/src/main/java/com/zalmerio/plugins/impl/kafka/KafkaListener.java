/*
 * Consumes string records from Kafka topics and hands each one to the plugin forwarder, keeping
 * per-partition offsets in a SaveOffsetsOnRebalance cache. initialize loads an optional
 * topic-to-pattern properties file, parses the JSON configuration, builds the consumer and
 * subscribes it; start must come after it and launches two threads that share the shutdown flag: a
 * poll-and-forward loop and a once-a-minute offset saver. A failed forward rewinds the batch's
 * partitions so the same records are polled again. close sets shutdown and wakes the consumer, and
 * the poll thread then saves offsets and closes the consumer. setLogInfo uses the query's "Extra
 * Info" column to pick its pattern and log name.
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
import java.util.Iterator;
import java.util.List;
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
	
	private Thread listenerThread;
	private Thread offsetsSaverThread;
	
	//================Consumer Properties==========================
	private Properties props;
	private KafkaConfig config;
	//=============================================================\
	
	public static final String MY_ID = "kafka-listener";
	
	/**
	 * Read from the configuration directory; each key is a topic and its value is the pattern
	 * given to setLogInfo queries for that topic.
	 */
	public static final String TOPICS_PATTERNS_MAP_FILE = "patternsMapping.properties";
	
	/**
	 * Used as a regex after a backslash is prepended, so it splits on a literal '*' followed by
	 * any number of ';' characters.
	 */
	public static final String EXTRA_INFO_PROP_SPLITTER = "*;*";
	
	/**
	 * Acts as the consumer's rebalance listener and as the in-memory and on-disk store of the next
	 * offset per partition number.
	 */
	private SaveOffsetsOnRebalance offsetsSaver;
	
	//=============Consumer=====================
	private KafkaConsumer<Object, Object> kafkaConsumer;
	
	
	//time of the last poll
	private long lastTimeAlive;
	
	/**
	 * Never null after initialize; it stays empty when the mapping file is absent or unreadable.
	 */
	private Properties topicsPatterns;
	public static final String ATT_WAKEUP_TIME = "wakeup.time";
	
	/**
	 * Static, so every KafkaListener instance polls under the same monitor.
	 */
	public static final Object lock = new Object();
	
	
	@Override
	public boolean initialize(ConfigurationDetails conf, ServiceManager serviceManager){
		super.initialize(conf, serviceManager);
		FileInputStream fis = null;
		this.topicsPatterns = new Properties();
		try {
			// The directory string is joined straight to the file name, so it has to end with a
			// path separator for the file to be found.
			File patternsMappping = new File(conf.getConfigurationDir()+TOPICS_PATTERNS_MAP_FILE);
			// A missing mapping file is not an error; every topic then falls back to the
			// "{string}" pattern.
			if(patternsMappping.exists()){
				fis = new FileInputStream(patternsMappping);
				topicsPatterns.load(fis);				
			}
		} catch (FileNotFoundException e1) {
			setLastErrorMessage("Patterns property file was not found at: "+ conf.getConfigurationDir(), e1);
			log.error("Patterns property file was not found at: "+ conf.getConfigurationDir(), e1);
		} catch (IOException e) {
			setLastErrorMessage("Patterns property file could not load", e);
			log.error("Patterns property file could not load", e);
		}finally {
			if(fis != null){
				try {
					fis.close();
				} catch (Exception e) {
					log.error("Failed to close File Input Stream", e);
				}
			}
		}
		
		JSONParser parser = new JSONParser();
		String jsonPath = null;
		JSONObject json = null;
		try {
			// For File the content is a path relative to the working directory; for JSON it is the
			// JSON text itself. Any other type leaves json null and reaches the unsupported-type
			// branch.
			if(conf.getType().equals(ConfigurationFileType.File)) {
				jsonPath = System.getProperty("user.dir")+"/"+conf.getContent();
				json = (JSONObject)parser.parse(new InputStreamReader(new FileInputStream(jsonPath)));
			}else if(conf.getType().equals(ConfigurationFileType.JSON)) {
				json = (JSONObject) parser.parse(conf.getContent());
			}
			
			if(json != null){
				this.config = KafkaConfig.initConfigFromJson(json);
				props = config.extractProperties();
				kafkaConsumer = new KafkaConsumer<Object, Object>(props);
				
				// Built before subscribing because subscribe takes it as the rebalance listener.
				offsetsSaver = new SaveOffsetsOnRebalance(conf.getCachePath(), kafkaConsumer);
				// A non-empty regex wins over the topic list, so both are never subscribed
				// together.
				if(StringUtils.isNotEmpty(config.getRegexTopic()))
					kafkaConsumer.subscribe(Pattern.compile(config.getRegexTopic()), offsetsSaver);
				else if(ArrayUtils.isNotEmpty(config.getTopics()))
					kafkaConsumer.subscribe(Arrays.asList(config.getTopics()), offsetsSaver);
				else {
					setLastErrorMessage("No topics given for Kafka Listener");
					log.error("No topics given for Kafka Listener");
				}
				try {
					// A failed offsets load is also non-fatal; the consumer then starts from its
					// own committed or reset positions.
					offsetsSaver.loadOffsetFromFile();
				} catch (IOException e) {
					setLastErrorMessage("Failed to load offsets file", e);
					log.error("Failed to load offsets file", e);
				}
				
				initialized = true;
				connected = true;
			}else {
				setLastErrorMessage("Failed to initialize KafkaConsumer: configuration file type is not supported");
				log.error("Failed to initialize KafkaConsumer: configuration file type is not supported");
				initialized = false;
			}
		}   catch (FileNotFoundException e) {
			setLastErrorMessage("Configuration file of KafkaListener was not found at: "+jsonPath, e);
			log.error("Configuration file of KafkaListener was not found at: "+jsonPath, e);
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
			
		return initialized;
	}
	
	@Override
	public boolean verifyConnection(ConfigurationDetails configurationFile) {
		return false;
	}
	
	@Override
	public DataRequestResponse sendDataRequest(DataRequest dataRequest) {
		return null;
	}
	
	@Override
	public String getId() {
		return MY_ID;
	}
	
	public synchronized long getLastTimeAlive() {
		return lastTimeAlive;
	}
	
	
	@Override
	public boolean start(){
		// Cleared here so a listener closed earlier can be started again with the same consumer.
		shutdown = false;
		
		// Set before the threads start so a health check sees a fresh value before the first poll
		// returns.
		this.lastTimeAlive = System.currentTimeMillis();
		
		//Start Consumer
		if(kafkaConsumer != null) {
			
			listenerThread = new Thread(new KafkaListenerRunnable());
			listenerThread.start();
			
			offsetsSaverThread = new Thread(new OffsetsSaverRunnable());
			offsetsSaverThread.start();
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean stop() {
		super.stop();
		return close();
	}
	
	
	
	public boolean close() {
		shutdown = true;
			
		if(kafkaConsumer == null)
			return true;
		
		// Makes a blocked poll throw WakeupException, so the poll loop rechecks shutdown without
		// waiting out its 2000 ms timeout.
		awakeConsumer();
		
		if(offsetsSaver != null) {
			try {
				offsetsSaver.close();
			} catch (IOException e) {
				log.error("could not close Streams for KafkaCounsmer's offsets cache file", e);
			}
		}
		return true;
	}
	
	
	public boolean connect() {
		return this.connected;
	}
	
	private void awakeConsumer() {
		if(kafkaConsumer != null) {
			kafkaConsumer.wakeup();
		}
	}

	/**
	 * Save offsets into file separately from Consumer Listener Runnable
	 */
	public class OffsetsSaverRunnable implements Runnable{

		@Override
		public void run() {
			// Saves once right away, then once a minute; an interrupt ends the loop, while an
			// IOException is logged and retried on the next round.
			while (!shutdown) {
				try {
					offsetsSaver.saveOffsetToFile();
					// Skips the sleep when shutdown was set during the save, so the thread ends at
					// once.
					if(!shutdown)
						Thread.sleep(1000*60); // sleep 1 minute
				} catch (InterruptedException e) {
					break;
				}catch (IOException e) {
					log.error("Failed to save OffsetsSaver file", e);
				}
			}			
		}
		
	}
	
	public void setLogInfo(LogInfoQuery query){
		Object extraInfo = query.getColumnValue("Extra Info");
		
		// Column values other than String leave the query untouched.
		if(topicsPatterns != null && extraInfo instanceof String){
			String[] props = getExtraInfoProperties((String) extraInfo);
			String topicStr = props.length > 0 ? props[0] : ""; // default values is always a topic
						
			if(this.topicsPatterns.containsKey(topicStr)){
				query.setPattern(topicsPatterns.getProperty(topicStr));
			}else{
				// Topics without an entry in the mapping file get the generic string pattern.
				query.setPattern("{string}");
			}
			
			query.setCharset(config.getCharset());
			query.setTimezoneId(config.getTimezoneId());
			if(config.getSplitColumn() != null) {
				// Matching is case-insensitive; for "prod.host" with only a topic in Extra Info,
				// the log name is left as it was.
				if(config.getSplitColumn().toLowerCase().equals("topic")) {
					query.setLogName(topicStr);
				}else if(config.getSplitColumn().toLowerCase().equals("prod.host") && props.length > 1){
					String producerHost = props[1]; //producer hostname is always located in second place but if not exits continue on part of default
					query.setLogName(producerHost);
				}
			}
			
		}
	}
	
	private String[] getExtraInfoProperties(String extraInfoStr) {
		// Example: "orders*;*host1" splits into "orders", "" and "host1" (the second '*' matches
		// with zero ';'), so the loop below drops the empty piece and returns ["orders", "host1"].
		String[] strArr = extraInfoStr.split("\\"+EXTRA_INFO_PROP_SPLITTER);
		List<String> strList = new ArrayList<String>();
		for(String str : strArr) {
			if(str.length() > 0)
				strList.add(str);
		}
		return strList.toArray(new String[strList.size()]);
	}
	
	@SuppressWarnings("resource")
	public class KafkaListenerRunnable implements Runnable {
		
		
		@Override
		public void run() {
			while(!shutdown){
				try{
					ConsumerRecords<Object, Object> records = null;
					
					// poll data from topic
					synchronized (lock) {
						// Blocks for at most 2000 ms and returns an empty batch rather than
						// waiting for data.
						records = kafkaConsumer.poll(Duration.of(2000, ChronoUnit.MILLIS));
					}
					//check if we got the records or not 
					if (records != null) {
						lastTimeAlive = System.currentTimeMillis();
						//GOT records: consume all records
						
						long lastOffset = -1;
						int partitionId = -1;
						boolean failed = false;
						//iterate through consumer records for processing
						for (Iterator<ConsumerRecord<Object, Object>> iterator = records.iterator(); iterator.hasNext();) {
							ConsumerRecord<Object, Object> record = (ConsumerRecord<Object, Object>) iterator
									.next();
							// Records whose value is not a String are skipped and their offsets
							// are not stored.
							if(!(record.value() instanceof String))
								continue;
							
							// forward records
							if (forwarder.forwardData(new PluginDataForwarderMessage(
												record.timestamp(), config.getHost(), "Kafka Server Application",
												record.topic(), (String) record.value()))) {		
		
								lastOffset = record.offset();
								partitionId = record.partition();
								// Stores offset + 1, the next record to read, so a restart does
								// not re-forward this record.
								offsetsSaver.storeOffset(partitionId, lastOffset + 1);
							}else {
								failed = true;
								// Pauses every partition in the batch, not only the failing one,
								// before leaving the loop.
								kafkaConsumer.pause(records.partitions());
								break;
							}
						}
						if(failed) {
							// Seeks back to the stored offsets before resuming; continue then
							// skips the commit and the sleep, so the next poll re-reads from those
							// positions.
							dynamicallyAssignOffsets(records.partitions());
							kafkaConsumer.resume(records.partitions());
							continue;
						}
						// Only reached when at least one record was forwarded; commitSync commits
						// the positions from the last poll for all assigned partitions.
						if(partitionId != -1 && lastOffset != -1) {
							//commit all messages poll up to this moment only for this partition that was requesting
							offsetsSaver.storeOffset(partitionId, lastOffset + 1);
							kafkaConsumer.commitSync();
						}
					} 
					
					//sleep for a while before next poll
					try {
						// Sleeps only after an empty poll, so a busy topic is drained without
						// pauses.
						if(records.count() == 0 && config.getPollInterval() > 0 && !shutdown)
							Thread.sleep(config.getPollInterval());
					} catch (InterruptedException e) {
						log.error("KafkaListener thread could not sleep", e);
					}
					
				}catch(WakeupException e) {
						setLastErrorMessage("KafkaConsumer had to woke up", e);
						log.error("KafkaConsumer had to woke up", e);
				}
				catch (TopicAuthorizationException e) {
					log.error(e.getMessage(), e);
					setLastErrorMessage(e.getMessage(), e);
				}
			}
			
			
			// The final save and the consumer close run on this thread, the one that polled the
			// consumer.
			try {
				offsetsSaver.saveOffsetToFile();
				kafkaConsumer.close();
			} catch (IOException e) {
				log.error("failed to save offsets to file", e);
			}
		}
		
		
		
		/**
		 * Returns the text from the first space up to the second, keeping the leading space: "a b
		 * c" gives start 1, end 3 and " b"; an empty string comes back when fewer than two spaces
		 * exist.
		 */
		private String extractProducerSource(String msg) {
			String src = "";
			int start = msg.indexOf(" ");
			int end = msg.indexOf(" ", start+1);
			if(start != -1 && end != -1) {
				src = msg.substring(start, end);
			}
			return src;
		}
		
		private void dynamicallyAssignOffsets(Collection<TopicPartition> partitions) {
			// With nothing cached, every partition goes back to its beginning.
			if(offsetsSaver.getTopicsOffsets().size() == 0) {
				kafkaConsumer.seekToBeginning(partitions);
			}
			else if(offsetsSaver.getTopicsOffsets() != null && offsetsSaver.getTopicsOffsets().size() > 0){
				for(TopicPartition partition: partitions) {
					// Lookup is by partition number alone, not topic. With a stored {0: 42},
					// topicA-0 seeks to 42 and topicA-1 to its beginning.
					if(offsetsSaver.getTopicsOffsets().get(partition.partition()) != null)
						kafkaConsumer.seek(partition, offsetsSaver.getTopicsOffsets().get(partition.partition()));
					else
						kafkaConsumer.seekToBeginning(Arrays.asList(partition));
				}
			}else {
				kafkaConsumer.seekToBeginning(partitions);
			}
		}
	}
	
}
