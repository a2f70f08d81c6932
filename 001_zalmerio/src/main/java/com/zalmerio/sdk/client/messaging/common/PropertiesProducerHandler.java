package com.zalmerio.sdk.client.messaging.common;

import java.io.File;
import java.util.Properties;

import lombok.Setter;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/** Sends the properties (and files) to the server's handler of the api name; keeps the reply and its error. */
public class PropertiesProducerHandler extends ZalmerioMessageProducerHandler
{
	protected String api;
	protected Properties prop;
	@Setter
	protected File[] files;

	public PropertiesProducerHandler(String api, Properties prop)
	{
		this.api = api;
		this.prop = prop;
	}

	@Override
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage(api);
		// Every property is copied into the message, so later changes to prop do not reach a
		// request already built.
		msg.getProperties().putAll(prop);
		// files stays null when the setter was never called; writeFiles then sends a count of
		// zero.
		msg.setFiles(files);
		return msg;
	}
}
