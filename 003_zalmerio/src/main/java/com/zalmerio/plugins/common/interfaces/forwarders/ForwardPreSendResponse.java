package com.zalmerio.plugins.common.interfaces.forwarders;

/**
 * The answer of a data forwarder before a send: whether sending may go on.
 */
public class ForwardPreSendResponse
{
    /**
     * Final and true, so isOK always returns true.
     */
    protected final boolean ok = true;

    public boolean isOK()
    {
        return ok;
    }
}
