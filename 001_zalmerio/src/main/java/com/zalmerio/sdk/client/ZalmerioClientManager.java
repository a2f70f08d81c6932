package com.zalmerio.sdk.client;

import java.util.Properties;

import com.zalmerio.sdk.client.messaging.ZalmerioMessageClient;

/** Makes the SDK's client of a ZalmeRio server from its properties (zalmerioURL or host/port/context/protocol, user, password). */
public class ZalmerioClientManager
{
	/** The client, or null (and why, printed) when the properties name no server. */
	public Object createClient(Properties prop)
	{
		String url = prop.getProperty("zalmerioURL");
		// An empty zalmerioURL counts as absent, but any host value, even an empty one, is enough
		// to build the client.
		if((url == null || url.length() == 0) && prop.getProperty("host") == null)
		{
			System.out.println("Client: No zalmerioURL or host parameter was found");
			return null;
		}
		return new ZalmerioMessageClient(prop);
	}
}
