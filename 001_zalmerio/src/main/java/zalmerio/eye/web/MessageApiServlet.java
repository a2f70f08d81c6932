/*
 * Handles a two-step exchange. A POST with action=send reads a leading int. Unless that int is 0,
 * it then reads a message and its files, passes the message to ZalmerioMessageManager, and stores
 * the reply under the request's messageId. A later GET with action=receive removes that reply and
 * writes it back as the int 1, the object and its files. The reply map is the only state the two
 * calls share.
 */
package zalmerio.eye.web;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.util.MessageFileUtil;
import zalmerio.eye.messaging.ZalmerioMessageManager;

/**
 * The message endpoint (message/messageApi.jsp) ZalmeRioHttpMessageExecuter calls: action=send posts an int and the
 * serialized message with its files, which ZalmerioMessageManager handles at once; action=receive gets that reply
 * (int, message, files), gzipped when compressTraffic=true.
 */
public class MessageApiServlet extends HttpServlet
{
	private static final Logger log = Logger.getLogger(MessageApiServlet.class);
	/**
	 * Keyed by the messageId parameter. A reply is taken out on its first receive, so a second
	 * receive for the same id gets the "No reply" error instead.
	 */
	protected final Map<String, ZalmeRioMessage> replies = new ConcurrentHashMap<>();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		if(!"send".equals(req.getParameter("action")))
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + req.getParameter("action"));
			return;
		}
		ZalmeRioMessage reply;
		try(ObjectInputStream in = new ObjectInputStream(req.getInputStream()))
		{
			// The filter is set before the first readObject, so it governs every class read from
			// the body.
			in.setObjectInputFilter(ZalmeRioMessage.CLASSES_FILTER);
			// A leading 0 means no message follows, and nothing is stored for this id.
			if(in.readInt() == 0) return;
			ZalmeRioMessage msg = (ZalmeRioMessage)in.readObject();
			MessageFileUtil.readFiles(in, msg);
			reply = ZalmerioMessageManager.getInstance().handleMessage(msg);
		}
		catch(ClassNotFoundException | ClassCastException e)
		{
			log.error("Failed to read message " + req.getParameter("messageId"), e);
			reply = new ZalmeRioMessage();
			reply.setError("Failed to read the message: " + e);
		}
		replies.put(req.getParameter("messageId"), reply);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		if(!"receive".equals(req.getParameter("action")))
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + req.getParameter("action"));
			return;
		}
		// String.valueOf turns a missing id into the text "null".
		ZalmeRioMessage reply = replies.remove(String.valueOf(req.getParameter("messageId")));
		if(reply == null)
		{
			reply = new ZalmeRioMessage();
			reply.setError("No reply for message " + req.getParameter("messageId"));
		}
		resp.setContentType("application/octet-stream");
		OutputStream out = resp.getOutputStream();
		// Closing the object stream at the end also closes the gzip stream, which then writes its
		// trailer.
		if("true".equals(req.getParameter("compressTraffic"))) out = new GZIPOutputStream(out);
		try(ObjectOutputStream objOut = new ObjectOutputStream(out))
		{
			objOut.writeInt(1);
			objOut.writeObject(reply);
			MessageFileUtil.writeFiles(objOut, reply);
		}
	}
}
