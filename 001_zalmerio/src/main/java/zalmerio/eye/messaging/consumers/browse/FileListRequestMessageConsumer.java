/*
 * Lists the directory named in a FileListRequest on this node and replies with the matching File
 * objects, or with an error when the path cannot be listed.
 */
package zalmerio.eye.messaging.consumers.browse;

import java.io.File;
import java.util.Arrays;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.messaging.producers.browse.FileListRequest;

/** Answers FileListRequestMessageProducer: the files of the requested directory of this node (File[]), by the request's mode. */
public class FileListRequestMessageConsumer extends ZalmerioMessageConsumerHandler
{
	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		FileListRequest req = (FileListRequest)message.getData();
		File[] files = new File(req.getDirectory()).listFiles();
		// listFiles gives null for a path that is not a directory or cannot be read, which becomes
		// the error reply.
		if(files == null)
		{
			responseMessage.setError("Not a directory: " + req.getDirectory());
			return;
		}
		// MODE_ALL keeps every entry; any other mode keeps only directories for MODE_DIRECTORIES
		// and only non-directories otherwise.
		responseMessage.setData(Arrays.stream(files).filter(f -> req.getMode() == XFileInfo.MODE_ALL
				|| f.isDirectory() == (req.getMode() == XFileInfo.MODE_DIRECTORIES)).toArray(File[]::new));
	}
}
