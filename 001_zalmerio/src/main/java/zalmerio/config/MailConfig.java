package zalmerio.config;

/** The Mail element of Zalmerio.xml. */
public class MailConfig extends XmlElementConfig
{
	public MailConfig()
	{
		// Tag read from and written back to Zalmerio.xml; only its first occurrence counts.
		super("Mail");
	}
}
