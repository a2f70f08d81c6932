package zalmerio.eye.media.sap;

import zalmerio.eye.media.httplistener.HttpListenerAccount;

/** An HTTP listener for the data SAP systems post. */
public class SapListenerAccount extends HttpListenerAccount
{
	@Override
	public String getType()
	{
		// Overriding both type names gives these accounts their own type, "sapListener".
		return "sapListener";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "SAP Listener";
	}
}
