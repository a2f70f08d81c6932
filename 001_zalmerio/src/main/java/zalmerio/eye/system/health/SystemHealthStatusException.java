package zalmerio.eye.system.health;

/** A request refused by the system health (the system is not in a state to serve it). */
public class SystemHealthStatusException extends Exception
{
	public SystemHealthStatusException(String message)
	{
		// The message says why the request was refused.
		super(message);
	}
}
