package com.zalmerio.plugins.common.interfaces.forwarders;

/**
 * The answer of a data forwarder after a send.
 */
public class ForwardPostSendResponse
{
}
