/*
 * Holds the next offset to read for each partition number in a map, which the polling thread fills
 * through storeOffset. The map is written to and read back from offsets.properties in the cache
 * directory using Java object serialization. As the rebalance listener passed to subscribe, this
 * class seeks newly assigned partitions to the stored offsets. loadOffsetFromFile must run before
 * the first poll for stored positions to take effect, and close releases the streams it leaves
 * open.
 */
package com.zalmerio.plugins.impl.kafka;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class SaveOffsetsOnRebalance implements ConsumerRebalanceListener {

	public static final String OFFSETS_FILE_NAME = "offsets.properties";

	/**
	 * Keyed by partition number only; each value is the offset after the last forwarded record of
	 * that partition.
	 */
	private Map<Integer, Long> topicsOffsets;

	private String cacheDir;

	private OffsetAndMetadata offsetAndMetadata;

	private KafkaConsumer<Object, Object> kafkaConsumer;

	private File cacheFile;
	
	private  ObjectInputStream ois;
	
	private ObjectOutputStream oos ;
	
	public SaveOffsetsOnRebalance(String cacheDir, KafkaConsumer<Object, Object> kafkaConsumer) {
		super();
		this.cacheDir = cacheDir;
		this.topicsOffsets = new HashMap<Integer, Long>();
		this.kafkaConsumer = kafkaConsumer;
		this.cacheFile = new File(cacheDir, OFFSETS_FILE_NAME);

	}


	
	@Override
	public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
		// With an empty map, every assigned partition starts from its beginning. Otherwise only
		// partitions with a stored offset are moved, and the rest keep the position the consumer
		// gives them.
		if(this.topicsOffsets != null && this.topicsOffsets.size() > 0) {
			for(TopicPartition partition: partitions) {
				if(this.topicsOffsets.get(partition.partition()) != null)
					kafkaConsumer.seek(partition, this.topicsOffsets.get(partition.partition()));
			}
		}else {
			kafkaConsumer.seekToBeginning(partitions);
		}
	}

	@Override
	public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
		//nothing
	}

	
	
	public void close() throws IOException {
		if(oos != null)
			oos.close();
		if(ois != null)
			ois.close();
	}
	
	public void storeOffset(Integer partitionId, Long offset) {
		// Replaces any earlier value for the partition; the map reaches disk only through
		// saveOffsetToFile.
		topicsOffsets.put(partitionId, new Long(offset));
		
	}
	
	/**
	 * Overwrites the file with the whole map each time. It is synchronized together with
	 * loadOffsetFromFile, so a save and a load never interleave.
	 */
	public synchronized void saveOffsetToFile() throws IOException {
		FileOutputStream fos = new FileOutputStream(cacheFile);
		oos = new ObjectOutputStream(fos);
		try {
			oos.writeObject(this.topicsOffsets);
		} finally {
			oos.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void loadOffsetFromFile() throws IOException, ClassNotFoundException {
		if(cacheFile.exists()) {
			FileInputStream fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			this.topicsOffsets = (Map<Integer, Long>) ois.readObject();			
		}
	}
	
	public OffsetAndMetadata getOffsetAndMetadata() {
		return offsetAndMetadata;
	}

	public void setOffsetAndMetadata(OffsetAndMetadata offsetAndMetadata) {
		this.offsetAndMetadata = offsetAndMetadata;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public Map<Integer, Long> getTopicsOffsets() {
		return topicsOffsets;
	}
	
	
}
