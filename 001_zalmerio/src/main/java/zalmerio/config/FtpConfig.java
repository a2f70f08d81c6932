package zalmerio.config;

/** The Ftp element of Zalmerio.xml. */
public class FtpConfig extends XmlElementConfig
{
	public FtpConfig()
	{
		// Tag read from and written back to Zalmerio.xml; only its first occurrence counts.
		super("Ftp");
	}
}
