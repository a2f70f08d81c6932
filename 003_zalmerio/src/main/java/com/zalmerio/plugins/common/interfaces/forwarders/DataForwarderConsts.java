/*
 * String keys used to read forwarder settings from JSON and default values for host and ports. Key
 * values are matched character for character against configuration entries, so changing one stops
 * existing settings from being found. HOSTNAME_JSON_KEY and HOST_JSON_KEY share the value "host",
 * so both read the same entry.
 */
package com.zalmerio.plugins.common.interfaces.forwarders;

public class DataForwarderConsts
{
    public static class Keys {
        public static final String CONFIGURATION_JSON_KEY = "configuration";
        public static final String MESSAGE_JSON_KEY = "message";

        public static final String ADVANCED_JSON_KEY = "advanced";

        
        public static final String LBM_ID_JSON_KEY = "lbmId";
        /**
         * Same text as HOST_JSON_KEY below, so the two keys are interchangeable.
         */
        public static final String HOSTNAME_JSON_KEY = "host";
        public static final String XPLG_META_JSON_KEY = "XPLG_META";
        
        public static final String HOST_JSON_KEY = "host";
        public static final String PORT_JSON_KEY = "port";
        /**
         * Matched exactly as spelled against configuration entries.
         */
        public static final String SERVERITY_LEVEL_JSON_KEY = "serverityLevel";
        /**
         * Despite its name, this key reads the "protocol" entry.
         */
        public static final String SYSLOG_TYPE_JSON_KEY = "protocol";
        public static final String SYSLOG_DATE_FORMAT_JSON_KEY = "syslogDateFormat";
        public static final String USE_LOG_HOST_JSON_KEY = "useLogHost";
        public static final String CUSTOM_LOG_HOST_JSON_KEY = "customLogHost";
        public static final String FACILITY_JSON_KEY = "facility";

        public static final String URL_JSON_KEY = "url";
        public static final String KEY_JSON_KEY = "key";
        
        public static final String TOPIC_JSON_KEY = "topic";
        public static final String SYNCED_JSON_KEY = "synced";
        public static final String KAFKA_PRODUCER_PROPS= "kafkaProducerProps";
    }
    
    public static class Defaults {
        public static final String DEFAULT_HOST_NAME = "localhost";
        public static final String SYSLOG_PROTOCOL = "tcp";
        /**
         * 514 is the standard syslog port and 9092 the usual Kafka broker port.
         */
        public static final int SYSLOG_PORT = 514;
        public static final int KAFKA_DEFAULT_PORT = 9092;
    }
}
