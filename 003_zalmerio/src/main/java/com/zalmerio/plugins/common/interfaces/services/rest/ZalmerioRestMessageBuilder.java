/*
 * Declares a fluent builder for REST messages, where every setter returns the builder so calls can
 * be chained. build() also returns the builder type rather than a separate message object.
 */
package com.zalmerio.plugins.common.interfaces.services.rest;

public interface ZalmerioRestMessageBuilder {

    ZalmerioRestMessageBuilder method(RestCallType restCallType);

    ZalmerioRestMessageBuilder baseUrl(String baseUrl);

    ZalmerioRestMessageBuilder fullPath(String xplgFullPath);

    ZalmerioRestMessageBuilder restPath(String xplgRestPath);

    ZalmerioRestMessageBuilder messageContent(String message);

    ZalmerioRestMessageBuilder addQueryParam(String name, String value);

    ZalmerioRestMessageBuilder build();

}
