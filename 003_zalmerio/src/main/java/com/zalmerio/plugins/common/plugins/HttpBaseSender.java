/*
 * Base class for senders that deliver messages over HTTP. send hands the message properties to the
 * HTTP service obtained from the service manager and returns that service's response. connect,
 * close and verifyConnection do no work and return false.
 */
package com.zalmerio.plugins.common.plugins;

import com.zalmerio.plugins.common.AbstractSender;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

public abstract class HttpBaseSender extends AbstractSender {

    /**
     * Any exception thrown by the HTTP service reaches the caller as it is, with no retry or
     * wrapping at this level.
     */
    protected ZalmeRioHttpResponse send(ZalmeRioHttpMessageProperties zalmeRioHttpMessageProperties) throws Exception {
        ZalmeRioHttpResponse response = getServiceManager().getZalmerioHttpSerivce().sendMessage(zalmeRioHttpMessageProperties);
        return response;
    }

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean verifyConnection(ConfigurationDetails confFile) {
        return false;
    }
}
