package com.zalmerio.plugins.common.interfaces.forwarders;

public class ForwardPostSendResponse {
}
