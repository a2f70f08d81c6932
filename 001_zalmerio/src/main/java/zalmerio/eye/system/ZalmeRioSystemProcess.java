package zalmerio.eye.system;

/** A running process of the server listed in the process registry (ZalmeRioSystemMnager), which can be stopped. */
public interface ZalmeRioSystemProcess
{
	public void stop();
}
