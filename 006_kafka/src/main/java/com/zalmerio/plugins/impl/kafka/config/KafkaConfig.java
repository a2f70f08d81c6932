package com.zalmerio.plugins.impl.kafka.config;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The settings of a Kafka listener account, read from the account's JSON.
 * <p>
 * The keys the listener reads itself (topics, topic regex, host, poll interval, charset, time zone, split column) are kept
 * as fields; every entry of the JSON (these included) is kept in {@link #getProp()}, under its own name, so KafkaConsumer
 * properties (group.id, auto.offset.reset...) and the listener's tuning properties (zalmerio.*) are read from there.
 * </p>
 */
public class KafkaConfig {

	public static final String ATT_TOPICS = "topics";
	public static final String ATT_REGEX_TOPIC = "regexTopic";
	public static final String ATT_HOST = "host";
	public static final String ATT_POLL_INTERVAL = "pollInterval";
	public static final String ATT_CHARSET = "charset";
	public static final String ATT_TIMEZONE_ID = "timezoneId";
	public static final String ATT_SPLIT_COLUMN = "splitColumn";
	// account keys of the SASL login (see DataUpgrade.extractFromSaslJaasConfig)
	public static final String ATT_SECURITY_MODULE = "kafkaSecurityModule";
	public static final String ATT_USERNAME = "username";
	public static final String ATT_PASSWORD = "password";

	private String[] topics;
	private String regexTopic;
	private String host;
	private long pollInterval;
	private String charset;
	private String timezoneId;
	private String splitColumn;
	private Properties prop = new Properties();

	public static KafkaConfig initConfigFromJson(JSONObject json) {
		KafkaConfig config = new KafkaConfig();
		for (Object key : json.keySet()) {
			Object value = json.get(key);
			// Arrays are joined with commas, so ["a","b"] becomes "a,b" and topics can be given
			// either way.
			if (value instanceof JSONArray) {
				value = StringUtils.join((JSONArray) value, ',');
			}
			// Null values are skipped, because Properties rejects null values.
			if (value != null) {
				config.prop.setProperty(key.toString(), value.toString());
			}
		}
		String topics = config.prop.getProperty(ATT_TOPICS);
		if (StringUtils.isNotBlank(topics)) {
			// Split on commas and trimmed: " a , b " gives [a, b]. Empty pieces between commas are
			// dropped. A blank value leaves topics null.
			config.topics = StringUtils.stripAll(StringUtils.split(topics, ','));
		}
		config.regexTopic = config.prop.getProperty(ATT_REGEX_TOPIC);
		config.host = config.prop.getProperty(ATT_HOST);
		// A missing value means 0. A non-numeric value throws NumberFormatException and stops the
		// whole config from being read.
		config.pollInterval = Long.parseLong(config.prop.getProperty(ATT_POLL_INTERVAL, "0").trim());
		config.charset = config.prop.getProperty(ATT_CHARSET, "UTF-8");
		config.timezoneId = config.prop.getProperty(ATT_TIMEZONE_ID);
		config.splitColumn = config.prop.getProperty(ATT_SPLIT_COLUMN);
		return config;
	}

	/**
	 * @return the KafkaConsumer properties: the account's entries, the host as the bootstrap servers unless they are
	 * given, String deserializers unless others are given, and the SASL login built from the account's user and password
	 */
	public Properties extractProperties() {
		Properties consumerProps = new Properties();
		// Every account entry is passed to the consumer, including the listener's own keys.
		consumerProps.putAll(prop);
		if (host != null) {
			// putIfAbsent lets an explicit bootstrap.servers entry win over the host; the
			// deserializers below follow the same rule.
			consumerProps.putIfAbsent(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, host);
		}
		consumerProps.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		consumerProps.putIfAbsent(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		String user = prop.getProperty(ATT_USERNAME);
		// The login is built only when both a user name and a module are given. A missing password
		// becomes an empty one, and an explicit sasl.jaas.config entry wins.
		if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(prop.getProperty(ATT_SECURITY_MODULE))) {
			consumerProps.putIfAbsent(SaslConfigs.SASL_JAAS_CONFIG, prop.getProperty(ATT_SECURITY_MODULE)
					+ " required username=\"" + escapeJaas(user) + "\" password=\""
					+ escapeJaas(prop.getProperty(ATT_PASSWORD, "")) + "\";");
		}
		return consumerProps;
	}

	private static String escapeJaas(String value) {
		// Escapes each double quote not already preceded by a backslash: a"b becomes a\"b, while
		// an existing \" is left as is.
		return value.replaceAll("(?<!\\\\)\"", "\\\\\"");
	}

	public String[] getTopics() {
		return topics;
	}

	public String getRegexTopic() {
		return regexTopic;
	}

	public String getHost() {
		return host;
	}

	public long getPollInterval() {
		return pollInterval;
	}

	public String getCharset() {
		return charset;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public String getSplitColumn() {
		return splitColumn;
	}

	public Properties getProp() {
		return prop;
	}
}
