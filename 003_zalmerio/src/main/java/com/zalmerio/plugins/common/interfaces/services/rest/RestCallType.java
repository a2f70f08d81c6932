/*
 * Names the three HTTP methods a REST call can use.
 */
package com.zalmerio.plugins.common.interfaces.services.rest;

public enum  RestCallType {
    GET, POST, PUT
}
