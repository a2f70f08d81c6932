/*
 * Deep-copies an object by turning it into text and back. json-simple values are written as a JSON
 * string and parsed again. Any other object goes through Jackson and is read back as its own
 * runtime class.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONAware;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DataFlowCloneUtil {

    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static <T> T cloneObj(T obj) {
        // The json-simple check comes first and is false for null. A parse failure prints the
        // stack trace and returns null.
        if(obj instanceof JSONAware jsonAware) {
            String jsonString = jsonAware.toJSONString();
            Object parse = null;
            try {
                parse = new JSONParser().parse(jsonString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return (T) parse;
        }
        if(obj == null) {
            return null;
        }
        T result = null;
        try {
            String objAsStr = OBJECT_MAPPER.writeValueAsString(obj);
            //noinspection unchecked
            result = (T) OBJECT_MAPPER.readValue(objAsStr, obj.getClass());
        } catch (Exception e) {
            // Any failure to write or read the object yields null instead of an exception.
            result = null;
        }
        return result;
    }

}
