/*
 * Carries the JAAS callback handler that a validator can use to collect credentials; it is null
 * until set.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

import javax.security.auth.callback.CallbackHandler;

public class XPLGValidationRequest {
    protected CallbackHandler callbackHandler = null;

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
