/*
 * Exchanges messages with one remote HTTP endpoint, whose address is built once from the client
 * communication settings. sendMessage stores the message id, adds the session id and posts the
 * message as Java-serialized bytes. receiveMessage then fetches the reply under the id stored by
 * the last send, so a send must come first. Both directions frame data as an int marker, the
 * message object, then its attached files.
 */
package zalmerio.common.messaging.http;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.util.MessageFileUtil;

public class ZalmeRioHttpMessageExecuter extends ZalmeRioMessageExecuter {

	protected ZalmeRioHttpClientCommunication httpComm = null;

	protected String messageId = null;

	protected String remoteApi = "message/messageApi.jsp";
	protected boolean compressTraffic = true;

	public ZalmeRioHttpMessageExecuter(ZalmeRioHttpClientCommunication comm) {
		this.httpComm = comm;
		initCom();

	}

	public void initCom() {
		String url = httpComm.getZalmerioUrl();
		if (url != null && url.length() != 0) {
			if (!url.endsWith("/"))
				url += "/";

			remoteApi = url + remoteApi;
		} else {
			remoteApi =
					httpComm.getProtocol() + "://" + httpComm.getHost() + ":" + httpComm.getPort() + "/" + httpComm
							.getContext() + "/" + remoteApi;
		}
		this.compressTraffic = httpComm.isCompressTraffic();
	}

	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		this.messageId = msg.getMessageId();

		// The message keeps its own session id unless the client has one.
		if (httpComm.getSessionId() != null) {
			msg.setSessionId(httpComm.getSessionId());
		}

		try {
			sendDataObject(msg);
		} catch (Exception e) {
			String err = "Failed to send message " + msg.getPropertiesList();
			writeException(err, e);
			msg.setError(err, e);
		}

	}

	@Override
	public ZalmeRioMessage receiveMessage() {
		ZalmeRioMessage message = null;
		// The query carries the compression flag, and the reader below unwraps gzip only when it
		// is true.
		String urls = remoteApi + "?messageId=" + getMessageId() + "&action=receive&compressTraffic=" + compressTraffic;

		try {
			URL url = new URL(urls);
			URLConnection con = url.openConnection();
			if (httpComm.getConnectionTimeout() > 0)
				con.setConnectTimeout(httpComm.getConnectionTimeout());
			if (httpComm.getReadTimeout() > 0)
				con.setReadTimeout(httpComm.getReadTimeout());
			con.setRequestProperty("Content-Type", "application/octet-stream");

			InputStream is = null;
			is = con.getInputStream();

			ObjectInputStream objIn = null;

			if (compressTraffic) {
				GZIPInputStream zis = new GZIPInputStream(is);
				objIn = new ObjectInputStream(zis);
			} else {
				objIn = new ObjectInputStream(is);
			}

			// The filter is set before any readObject, so it limits which classes the reply may
			// deserialize to.
			objIn.setObjectInputFilter(ZalmeRioMessage.CLASSES_FILTER);
			// The leading marker is read and ignored; an object is always read after it.
			objIn.readInt();
			message = (ZalmeRioMessage) objIn.readObject();

			MessageFileUtil.readFiles(objIn, message);

			objIn.close();

		} catch (Exception e) {
			writeException("Fail to receive msg from " + urls, e);
		}

		// Any failure leaves message null, so callers always get a message, with an "error"
		// property on failure.
		if (message == null) {
			message = new ZalmeRioMessage();
			message.setProperty("error", "Unable to receive message");
		}

		return message;
	}

	protected void writeException(String message, Exception e) {
		if (this.isWriteExceptions()) {
			e.printStackTrace();
		}
	}

	public void sendDataObject(ZalmeRioMessage msg) throws Exception {
		URLConnection con = null;
		// Sent data is never gzipped and the query has no compression flag.
		String urls = remoteApi + "?messageId=" + getMessageId() + "&action=send";

		try {
			URL url = new URL(urls);
			con = url.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");

			if (httpComm.getConnectionTimeout() > 0)
				con.setConnectTimeout(httpComm.getConnectionTimeout());
			if (httpComm.getReadTimeout() > 0)
				con.setReadTimeout(httpComm.getReadTimeout());

			ObjectOutputStream objOut = new ObjectOutputStream(con.getOutputStream());

			if (msg == null)
				objOut.writeInt(0);
			else {
				objOut.writeInt(1);
				objOut.writeObject(msg);

				MessageFileUtil.writeFiles(objOut, msg);

			}

			objOut.flush();
			objOut.close();

			// Opening the input stream sends the request and waits for the response; its body is
			// not read.
			con.getInputStream();

		} catch (Exception e) {
			writeException("Fail to send data to " + urls, e);
			// Rethrown so sendMessage can record the error on the message.
			throw e;
		}

	}

	public String getMessageId() {
		return messageId;
	}

	public boolean isWriteExceptions() {
		return writeExceptions;
	}
}
