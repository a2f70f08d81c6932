package com.zalmerio.sdk.client.messaging;

import java.util.Properties;

import lombok.Getter;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;

/** The SDK's connection to a ZalmeRio server over HTTP(S): connect() logs in with the user and password and keeps the session. */
public class ZalmerioMessageClient
{
	@Getter
	protected ZalmeRioClientCommunication comm;

	public ZalmerioMessageClient(Properties prop)
	{
		comm = new ZalmeRioHttpClientCommunication(prop);
	}

	/**
	 * Delegates to the communication, so a login failure is thrown from here.
	 */
	public void connect() throws Exception
	{
		comm.connect();
	}

	public void close()
	{
		comm.close();
	}
}
