/*
 * Routes each incoming message on the server. A login message is answered by checking the user and
 * password with the security realm's validator and opening a session whose random id the reply
 * carries. Any other message must carry the id of a live session; a fresh instance of the handler
 * class mapped to its handler key then runs it, and that handler's response is returned with the
 * same session id. Sessions live in a shared concurrent map that is swept for idleness on every
 * lookup, so each lookup also keeps an active session alive. Refusals and handler failures come
 * back as the reply's error, not as thrown exceptions.
 */
package zalmerio.eye.messaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.log4j.Logger;

import lombok.Getter;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * The server side of the message layer: logs clients in through the realm's validator (a session per login, dropped
 * after the security sessionTimeout minutes without a message) and hands each message of a logged-in client to a new
 * consumer handler of the class registered for its handler key in conf/general/messageHandlers.properties (key=class).
 */
public class ZalmerioMessageManager
{
	/**
	 * Read relative to the installation root once, when the single instance is built; this
	 * instance does not read later changes to the file.
	 */
	public static final String HANDLERS_FILE = "conf/general/messageHandlers.properties";
	private static final Logger log = Logger.getLogger(ZalmerioMessageManager.class);
	private static ZalmerioMessageManager instance;

	protected final Properties handlers = new Properties();
	/**
	 * Session id to session, in a concurrent map so the sweep in getSession can remove entries
	 * while other callers read or add them.
	 */
	protected final Map<String, MessageSession> sessions = new ConcurrentHashMap<>();

	/**
	 * Synchronized so that two first callers cannot build two managers, each loading its own
	 * handlers.
	 */
	public static synchronized ZalmerioMessageManager getInstance()
	{
		if(instance == null) instance = new ZalmerioMessageManager();
		return instance;
	}

	protected ZalmerioMessageManager()
	{
		// If the file is missing or unreadable the error is only logged; handlers stays empty, and
		// every non-login message is then refused with the null handler error.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + HANDLERS_FILE);
		try(InputStream in = new FileInputStream(f))
		{
			handlers.load(in);
		}
		catch(Exception e)
		{
			log.error("Failed to read the message handlers of " + f, e);
		}
	}

	/** The reply to a message; its error says why it was refused. */
	public ZalmeRioMessage handleMessage(ZalmeRioMessage message)
	{
		// Login is checked before the session test, because a client has no session id until this
		// reply gives it one.
		if(ZalmeRioClientCommunication.LOGIN_HANDLER_KEY.equals(message.getHandlerKey()))
		{
			return login(message.getProperty("user"), message.getProperty("password"));
		}
		ZalmeRioMessage response = new ZalmeRioMessage();
		if(getSession(message.getSessionId()) == null)
		{
			response.setError("Not logged in: no session " + message.getSessionId());
			return response;
		}
		// A new handler per message, so its responseMessage starts empty and holds nothing from
		// earlier messages; anything kept between messages goes in the session objects.
		ZalmerioMessageConsumerHandler handler = createHandler(message.getHandlerKey());
		if(handler == null)
		{
			response.setError("Handler is null for key " + message.getHandlerKey());
			return response;
		}
		try
		{
			handler.messageArrived(message);
			response = handler.getResponseMessage();
		}
		catch(Exception e)
		{
			log.error("Handler " + message.getHandlerKey() + " failed", e);
			// On failure the reply is the one made above, not the handler's partly filled
			// response, and the exception goes along as the error cause.
			response.setError("Handler " + message.getHandlerKey() + " failed: " + e, e);
		}
		// The early error replies above return before this line, so they carry no session id.
		response.setSessionId(message.getSessionId());
		return response;
	}

	protected ZalmeRioMessage login(String user, String password)
	{
		ZalmeRioMessage response = new ZalmeRioMessage();
		CallbackHandler credentials = callbacks -> {
			for(Callback c : callbacks)
			{
				if(c instanceof NameCallback) ((NameCallback)c).setName(user);
				else if(c instanceof PasswordCallback && password != null) ((PasswordCallback)c).setPassword(password.toCharArray());
			}
		};
		// A null user is refused without asking the realm; a null password leaves the
		// PasswordCallback unset.
		if(user == null || !ZalmerioSecurityManager.getInstance().getZalmerioRealm().createValidator().validate(credentials))
		{
			response.setError("Login failed for user " + user);
			return response;
		}
		// Each successful login makes a new session, even for a user who already has one.
		MessageSession session = new MessageSession(user);
		sessions.put(session.getId(), session);
		response.setSessionId(session.getId());
		return response;
	}

	/** The live session of the id (its last use now), or null. */
	public MessageSession getSession(String id)
	{
		String minutes = ZalmerioSecurityManager.getInstance().getSessionTimeout();
		// The security sessionTimeout is read as whole minutes; null or anything not all digits
		// falls back to 30. Example: "15" gives 60000 * 15 = 900000 ms.
		long timeout = 60000L * (minutes != null && minutes.matches("\\d+") ? Long.parseLong(minutes) : 30);
		// Every idle session is swept before the lookup, so an expired id yields null even if no
		// earlier call had removed it.
		sessions.values().removeIf(s -> System.currentTimeMillis() - s.lastUse > timeout);
		MessageSession session = id != null ? sessions.get(id) : null;
		// Touching lastUse here means every lookup, including those made by the consumer handlers'
		// session helpers, counts as use.
		if(session != null) session.lastUse = System.currentTimeMillis();
		return session;
	}

	protected ZalmerioMessageConsumerHandler createHandler(String key)
	{
		String className = key != null ? handlers.getProperty(key) : null;
		if(className == null) return null;
		try
		{
			// The class needs a public no-argument constructor and must extend
			// ZalmerioMessageConsumerHandler; otherwise the exception is logged and null is
			// returned.
			return (ZalmerioMessageConsumerHandler)Class.forName(className.trim()).getConstructor().newInstance();
		}
		catch(Exception e)
		{
			log.error("Failed to create the message handler " + className + " of key " + key, e);
			return null;
		}
	}

	@Getter
	public static class MessageSession
	{
		/**
		 * Each session gets a random UUID as its id, which is also its key in sessions.
		 */
		protected final String id = UUID.randomUUID().toString();
		protected final String user;
		protected final Map<String, Object> objects = new ConcurrentHashMap<>();
		/**
		 * Volatile because getSession writes it and the sweep reads it from whatever thread makes
		 * the call.
		 */
		protected volatile long lastUse = System.currentTimeMillis();

		public MessageSession(String user)
		{
			this.user = user;
		}
	}
}
