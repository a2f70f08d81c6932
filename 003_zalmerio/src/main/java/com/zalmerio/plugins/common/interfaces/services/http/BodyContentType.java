/*
 * Lists body formats for HTTP messages and resolves names to them without regard to case.
 */
package com.zalmerio.plugins.common.interfaces.services.http;

import java.util.HashMap;
import java.util.Map;

public enum BodyContentType {
    BYTE_ARRAY,
    STRING,
    JSON_OBJECT,
    X_WWW_FORM_URL_ENCODED,

    ;

    private static Map<String, BodyContentType> map = new HashMap<>();
    static {
        for (BodyContentType value : BodyContentType.values()) {
            map.put(value.toString().toLowerCase(), value);
        }
    }

    public static BodyContentType fromString(String s) {
        BodyContentType bodyContentType = null;
        if (s != null) {
            bodyContentType = map.get(s.toLowerCase());
        }
        // A null or unknown name falls back to STRING, so "json_object" gives JSON_OBJECT and
        // "xml" gives STRING.
        if (bodyContentType == null) {
            bodyContentType = STRING;
        }
        return bodyContentType;
    }
}
