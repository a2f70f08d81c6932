package zalmerio.eye.messaging.producers.browse;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/** Asks a remote node for the files of a directory (its data: a FileListRequest); the reply's data is a File[] (RemoteXplgMedia sends the request and reads the reply itself). */
public class FileListRequestMessageProducer extends ZalmerioMessageProducerHandler
{
	/**
	 * Must equal the messageHandlers.properties key that names FileListRequestMessageConsumer on
	 * the receiving node.
	 */
	public static final String HANDLER_KEY = "FileList";

	@Override
	protected ZalmeRioMessage getRequest()
	{
		// The request is made without data. The FileListRequest is attached by the sender.
		return new ZalmeRioMessage(HANDLER_KEY);
	}
}
