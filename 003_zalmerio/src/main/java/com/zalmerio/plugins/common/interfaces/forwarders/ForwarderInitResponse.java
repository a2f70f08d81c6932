package com.zalmerio.plugins.common.interfaces.forwarders;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of initializing a data forwarder: ok unless an error message was added or it was set otherwise.
 */
public class ForwarderInitResponse
{
    protected boolean initOk = true;
    protected List<String> errorMessages = new ArrayList<String>();

    public boolean isInitOk()
    {
        return initOk;
    }

    public void setInitOk(boolean initOk)
    {
        this.initOk = initOk;
    }

    public void addErrorMessage(String errorMessage)
    {
        // Any added message clears initOk. A later setInitOk(true) sets it again but keeps the
        // messages.
        errorMessages.add(errorMessage);
        initOk = false;
    }
}
