/*
 * Sends a message built from its properties; the response code and text come from separate
 * getters.
 */
package com.zalmerio.plugins.common.interfaces.services.http;

public interface ZalmeRioHttpService {
    public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception;
    public int getResponseCode();
    public String  getResponse();
}
