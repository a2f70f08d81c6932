/*
 * Base for forwarders that handles setup and message preparation for subclasses. commonInit stores
 * the init request, takes its "configuration" object, then initializeAdvanced parses that object's
 * "advanced" text as JSON into advancedObj and reports a parse failure on the response.
 * forwardData turns any JSON message into its text form before passing the message to the
 * subclass's internalForwardData. The getJsonConfigurationValue overloads read typed values with
 * defaults, and handleError logs a failure and optionally rethrows it. preSend, postSend and
 * commit do nothing here and report success.
 */
package com.zalmerio.plugins.common.interfaces.forwarders;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class AbstractDataForwarder  implements DataForwarder {

    protected JSONObject initRequest = null;
    protected JSONObject configuration = null;
    protected boolean initialized = false;
    /**
     * Stays null unless the advanced text is non-blank and parses to a JSON object.
     */
    protected  JSONObject advancedObj = null;
    /**
     * Nothing in this class sets it to true, so handleError only logs unless a subclass changes
     * it.
     */
    protected boolean throwExceptions = false;
    /**
     * getClass() gives the runtime class, so each subclass logs under its own name.
     */
    protected final Logger log = LogManager.getLogger(getClass());
    
    @Override
    public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception    {
        return new ForwardPreSendResponse(); 
    }

    @Override
    public ForwardPostSendResponse postSend(JSONObject postSendRequest) throws Exception    {
        return new ForwardPostSendResponse();
    }

    @Override
    public ForwardedDataResponse forwardData(DataMessage data) throws Exception   {
        // A JSON message overrides any text already set; without one the existing text is passed
        // on unchanged.
        if(data.getJsonMessage() != null)   {
            data.setMessage(data.getJsonMessage().toJSONString());
        }

        return internalForwardData(data);
    }
    
    protected abstract ForwardedDataResponse internalForwardData(DataMessage data)  throws Exception;
    
    public String getJsonConfigurationValue(JSONObject configuration, String key, String defaultValue) throws Exception {
        // A missing key gives defaultValue, which may itself be null; a non-string value such as a
        // Long makes this cast throw ClassCastException, and a null configuration throws
        // NullPointerException.
        String result = (String) configuration.get(key);
        
        if(result == null && defaultValue != null)   {
            result = defaultValue;
        }
        
        return result;
    }
    
    public boolean getJsonConfigurationValue(JSONObject configuration, String key, boolean defaultValue) throws Exception  {
        Object result = configuration.get(key);

        // Only a real Boolean counts: the string "true" falls back to defaultValue.
        if(result instanceof Boolean)   {
            return ((Boolean)result).booleanValue();
        }
        
        return defaultValue;
    }

    public long getJsonConfigurationValue(JSONObject configuration, String key, long defaultValue) throws Exception  {
        Object result = configuration.get(key);

        // Accepts a Long or a numeric string: 30 or "30" gives 30, while a decimal such as 30.5,
        // which json-simple parses as a Double, ends in the exception below; a non-numeric string
        // throws NumberFormatException.
        if(result == null)   {
            return defaultValue;
        }
        else if(result instanceof Long)   {
            return ((Long)result).longValue();
        }
        else if(result instanceof String)   {
                return Long.parseLong((String) result);
        }
        
        throw new Exception("Value of " + key + " is not of type long");
    }

    public double getJsonConfigurationValue(JSONObject configuration, String key, double defaultValue) throws Exception  {
        Object result = configuration.get(key);

        if(result == null)   {
            return defaultValue;
        }
        else if(result instanceof Number)   {
            return ((Number)result).doubleValue();
        }
        else if(result instanceof String)   {
                return Double.parseDouble((String) result);
        }
        
        throw new Exception("Value of " + key + " is not of type double");
    }


    /**
     * Logs an error of the forwarder that uses the given appender, and throws it when the forwarder is set to throw exceptions.
     */
    protected void handleError(String message, Throwable throwable, String appenderName) {
        // For message "send failed" and appender "a1" the text is "send failed (appender: a1)".
        String errorMessage = message + " (appender: " + appenderName + ")";
        log.error(errorMessage, throwable);
        if (throwExceptions) {
            // Unchecked, so it passes through callers that declare no exceptions.
            throw new IllegalStateException(errorMessage, throwable);
        }
    }

    public boolean commit() throws Exception    {
        return true;
    }

    
    public JSONObject getInitRequest() {
        return initRequest;
    }

    public void setInitRequest(JSONObject initRequest) {
        this.initRequest = initRequest;
    }

    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean commonInit(JSONObject initRequest, ForwarderInitResponse response) {
        // With a null request, configuration and advancedObj are left as they were and true is
        // returned; initialized is not changed here.
        boolean initOk = true;
        this.initRequest = initRequest;
        if (this.initRequest != null)
        {
            // A missing key leaves configuration null, so initializeAdvanced skips parsing; a
            // value that is not a JSON object throws ClassCastException here, outside the try
            // below.
            this.configuration = (JSONObject) initRequest.get(DataForwarderConsts.Keys.CONFIGURATION_JSON_KEY);
            initOk = initializeAdvanced(response);
        }
        return initOk;
    }
    
    protected boolean initializeAdvanced(ForwarderInitResponse response)  {
        boolean initOk = true;
        
        try {
            if(configuration != null) {
                // A missing key gives null, since the default is null; a non-string value throws
                // ClassCastException, which the catch below turns into an error message.
                String advancedValue = getJsonConfigurationValue(configuration, DataForwarderConsts.Keys.ADVANCED_JSON_KEY, null);

                if(advancedValue != null && !advancedValue.isEmpty())   {
                    advancedValue = advancedValue.trim();
                    
                    // Text that is only whitespace is empty after trimming and is not parsed,
                    // leaving advancedObj as it was.
                    if(advancedValue.length() > 0) {
                        JSONParser jsonParser = new JSONParser();
                        // Valid JSON that is not an object, such as "[1]", fails this cast and is
                        // reported like a parse error.
                        advancedObj = (JSONObject) jsonParser.parse(advancedValue);
                    }

                }
            }
            
        }
        catch(Exception e)  {
            // The exception text is appended directly to the message; the failure goes on the
            // response and false is returned instead of throwing.
            response.addErrorMessage("Could not parse advanced object"+e.getMessage());
            initOk = false;
        }
        
        return initOk;
    }
}
