package com.zalmerio.plugins.impl.simpleplugin.pojo.response;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractEvent;

import java.time.Instant;

/**
 * one event read from a simple REST source, with the id and time found in it.
 */
public class JsonWrapper extends AbstractEvent {

    /**
     * The fields are final and set only by the constructor.
     */
    private final ObjectNode event;
    private final String id;
    private final Instant time;

    public JsonWrapper(ObjectNode event, String id, Instant time) {
        this.event = event;
        this.id = id;
        this.time = time;
    }

    /**
     * Returns the node itself, not a copy, so changing it changes this event.
     */
    public ObjectNode getEvent() {
        return event;
    }

    public String getId() {
        return id;
    }

    public Instant getTime() {
        return time;
    }
}
