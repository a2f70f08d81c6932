package zalmerio.eye.media.httplistener;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.media.listeners.ListenerAccount;

/** An HTTP listener: data posted to the server with the listener's token. */
@Getter
@Setter
public class HttpListenerAccount extends ListenerAccount
{
	protected String token;

	public String getType()
	{
		return "httpListener";
	}

	public String getTypeForDisplay()
	{
		return "HTTP Listener";
	}
}
