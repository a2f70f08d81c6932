package zalmerio.config;

/** The SNMP element of Zalmerio.xml. */
public class SNMPConfig extends XmlElementConfig
{
	public SNMPConfig()
	{
		// Tag read from and written back to Zalmerio.xml; only its first occurrence counts.
		super("SNMP");
	}
}
