package zalmerio.eye.web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.log4j.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import zalmerio.eye.data.store.collection.listeners.HttpDataPacketsComparator;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

/**
 * The HTTP listener endpoint (api/logger.jsp?token=...) the telemetry log forwarder posts to: the token names the
 * HTTP listener account; the posted record goes through the account's record handlers and is appended, as
 * "XPLG:[time]record", to the file of its sender in the account's listener directory (where the HTTP listener reader
 * reads). A token that names no account is refused.
 */
public class HttpListenerServlet extends HttpServlet
{
	private static final Logger log = Logger.getLogger(HttpListenerServlet.class);

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String token = req.getParameter("token");
		// A missing token matches no account, so the post is refused with 403.
		List<Account> accounts = AddressBook.getInstance().getAccountsByFilter(a -> a instanceof HttpListenerAccount && token != null && token.equals(((HttpListenerAccount)a).getToken()));
		if(accounts.isEmpty())
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "No HTTP listener for the token");
			return;
		}
		// When several accounts share the token, the first one returned is used.
		HttpListenerAccount account = (HttpListenerAccount)accounts.get(0);
		GeneralListenerHandlerData data = new GeneralListenerHandlerData();
		data.setAccountId(account.getId());
		String record = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Handlers run in order, each on the output of the one before.
		for(GeneralListenerRecordHandlerExtractionCustom handler : account.getRecordHandlers()) record = handler.extractCurrentData(data, record);
		// the source key of a file is its name up to the first dot
		File file = new File(ListenersManagerHelper.getDefaultListenerDirectory(account.getId()), req.getRemoteAddr().replace('.', '_').replace(':', '_') + ".log");
		try
		{
			file.getParentFile().mkdirs();
			// One line per record: the prefix, the time in milliseconds, "]", then the record. A
			// record holding line breaks spans several lines.
			Files.writeString(file.toPath(), HttpDataPacketsComparator.EVENT_PREFIX + System.currentTimeMillis() + "]" + record + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch(IOException e)
		{
			log.error("Failed to store a record of HTTP listener " + account.getId() + " in " + file, e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to store the record");
		}
	}
}
