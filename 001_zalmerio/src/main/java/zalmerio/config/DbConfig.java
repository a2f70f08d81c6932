package zalmerio.config;

/** The Db element of Zalmerio.xml. */
public class DbConfig extends XmlElementConfig
{
	public DbConfig()
	{
		// Tag read from and written back to Zalmerio.xml; only its first occurrence counts.
		super("Db");
	}
}
