/*
 * Receives the consumer's partition assignment and revocation callbacks and keeps the cache
 * directory and consumer it was built with. KafkaListener feeds it offsets through storeOffset,
 * saves it with saveOffsetToFile from its polling thread and closes it on shutdown.
 */
package com.zalmerio.plugins.impl.kafka;

import java.io.IOException;
import java.util.Collection;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

public class SaveOffsetsOnRebalance implements ConsumerRebalanceListener {
	
	public static final String OFFSETS_FILE_NAME = "offsets.properties";

	/**
	 * May end with a separator added by KafkaListener, or be null or empty when no cache path is
	 * configured.
	 */
	private String cacheDir;
	private KafkaConsumer<Object, Object> kafkaConsumer;

	public SaveOffsetsOnRebalance(String cacheDir, KafkaConsumer<Object, Object> kafkaConsumer) {
		this.cacheDir = cacheDir;
		this.kafkaConsumer = kafkaConsumer;
	}

	public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
	}

	public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
	}

	public void close() throws IOException {
	}

	public void storeOffset(Integer partitionId, Long offset) {
		
	}

	/**
	 * Synchronized, so concurrent saves from the polling and saver threads run one at a time.
	 */
	public synchronized void saveOffsetToFile() throws IOException {
		
	}

	public String getCacheDir() {
		return cacheDir;
	}

}
