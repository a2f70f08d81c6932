/*
 * Collects key and value pairs into one JSON object for a transformer to serialize. add writes
 * into whatever object setMessageObj last installed, and a repeated key replaces the earlier
 * value.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.qradar;

import org.json.simple.JSONObject;

public class QRadarEvent
{
    protected JSONObject messageObj = new JSONObject();

    public void add(String key, Object val) {
        messageObj.put(key, val);
    }

    public JSONObject getMessageObj() {
        return messageObj;
    }

    public void setMessageObj(JSONObject messageObj) {
        this.messageObj = messageObj;
    }
}
