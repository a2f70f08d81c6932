package zalmerio.tools;

/** Facts about the machine ZalmeRio runs on. */
public class ZalmerioSystemInfo
{
	public static boolean isWindows()
	{
		// A missing os.name reads as empty and so counts as not Windows.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
