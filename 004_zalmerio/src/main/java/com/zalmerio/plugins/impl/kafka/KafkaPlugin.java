package com.zalmerio.plugins.impl.kafka;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

/**
 * The ZalmeRio plugin for kafka.<br>
 * <p>
 * This listener-based plugin listens to log events using KafkaConsumer.
 * </p>
 * <p>
 * This plugin creates a single listener subpart, which holds a single instance of
 * KafkaConsumer class.
 * </p>
 *
 */
@PluginId(id = "kafka")
public class KafkaPlugin extends AbstractPlugin {

    /**
     * Compared with the lower-cased split column, so it must stay lower case.
     */
    public static final String TOPIC = "topic";
    /**
     * "kafka-listener" is the only subpart. Any other id throws UnmatchedPluginKeyException.
     */
    @InstanceCreator
    public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
        if (subpartId.equals(KafkaListener.MY_ID))
            return new KafkaListener();
        else {
            throw new UnmatchedPluginKeyException(
                    "Given subpart key does not match any of Kafka plugin subparts " + "(" + subpartId + ")");
        }
    }

}
