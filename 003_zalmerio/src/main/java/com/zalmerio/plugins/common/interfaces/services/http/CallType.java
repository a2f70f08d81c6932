package com.zalmerio.plugins.common.interfaces.services.http;

/**
 * Only these four methods are modelled; there is no HEAD or PATCH value.
 */
public enum  CallType {
    GET, POST, PUT, DELETE
}
