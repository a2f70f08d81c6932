/*
 * Builds an AccountTypeFilter on "snmp", the string SNMPAccount.getType returns.
 */
package zalmerio.eye.media.snmp;

import zalmerio.eye.media.AccountTypeFilter;

/** The snmp accounts. */
public class SNMPAccountFilter extends AccountTypeFilter
{
	public SNMPAccountFilter()
	{
		super("snmp");
	}
}
