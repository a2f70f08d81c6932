package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

/**
 * A message handed to a data forwarder: the text to send, or a JSON object sent as its text, and the time of the event.
 */
public class DataMessage
{
    protected String message;
    protected JSONObject jsonMessage;
    /**
     * 0 until set. Both message and jsonMessage may be set, and this class doesn't choose between
     * them.
     */
    protected long timestamp;

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public JSONObject getJsonMessage()
    {
        return jsonMessage;
    }

    public void setJsonMessage(JSONObject jsonMessage)
    {
        this.jsonMessage = jsonMessage;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
