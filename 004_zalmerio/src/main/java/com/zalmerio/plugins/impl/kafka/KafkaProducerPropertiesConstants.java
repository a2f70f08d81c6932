/*
 * Groups, as public string constants, the attribute names for Kafka producer settings: server
 * URIs, batch size, linger time, acknowledgement mode, buffer memory, key and value serializer
 * classes, retries and timeout. It also names the topic, key and value of a record. The class
 * holds no state or methods.
 */
package com.zalmerio.plugins.impl.kafka;

public class KafkaProducerPropertiesConstants {

	public static final String ATT_ID = "id";
	public static final String ATT_BATCH_SIZE = "batchSize";
	public static final String ATT_SERVER_URIS = "serversURIs";
	public static final String ATT_SERVER_URI = "serversURI";
	public static final String ATT_LINGER_MS = "lingerMs";
	public static final String ATT_ACK = "ackMode";
	public static final String ATT_BUFFER_MEMORY = "bufferMemory";
	public static final String ATT_KEY_SERIALZIER = "keySerializeClass";
	public static final String ATT_VALUE_SERIALZIER = "valueSerializeClass";
	public static final String ATT_RETRIES = "retries";
	public static final String ATT_TIMEOUT_MS = "timeoutMS";
	public static final String ATT_TOPIC = "topic";
	public static final String ATT_KEY = "key";
	public static final String ATT_VALUE = "value";
	
}
