package zalmerio.common.messaging;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * The connection of a client to a ZalmeRio node, set up from properties; creates the executers of its messages.
 * connect() logs in with the user and password properties (when a user is set) and keeps the session the node gives.
 */
public abstract class ZalmeRioClientCommunication
{
	/** Handler key of the login message; the node answers it with a session id. */
	public static final String LOGIN_HANDLER_KEY = "login";

	protected Properties prop = new Properties();
	@Getter
	@Setter
	protected String sessionId;
	@Getter
	protected boolean connected = false;

	public ZalmeRioClientCommunication()
	{
	}

	public ZalmeRioClientCommunication(Properties prop)
	{
		this.prop = prop;
	}

	protected void initilizeProperties()
	{
		// Null when the properties hold no sessionId.
		sessionId = prop.getProperty("sessionId");
	}

	public void connect() throws Exception
	{
		String user = prop.getProperty("user");
		// With no user, or an empty one, no login is sent and the client is marked connected
		// without a session.
		if(user != null && user.length() > 0)
		{
			ZalmeRioMessage login = new ZalmeRioMessage(LOGIN_HANDLER_KEY);
			login.setProperty("user", user);
			// A missing password is sent as an empty string.
			login.setProperty("password", prop.getProperty("password", ""));
			ZalmeRioMessageExecuter executer = createZalmeRioMessageExecuter();
			executer.sendMessage(login);
			// If sending failed, the request carries the error and no reply is awaited.
			ZalmeRioMessage reply = login.containsError() ? login : executer.receiveMessage();
			if(reply.containsError())
			{
				throw new Exception(reply.getError(), reply.getErrorCause());
			}
			sessionId = reply.getSessionId();
		}
		connected = true;
	}

	public void close()
	{
		// Only the flag is cleared; the session id is kept.
		connected = false;
	}

	public abstract ZalmeRioMessageExecuter createZalmeRioMessageExecuter();
}
