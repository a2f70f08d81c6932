package zalmerio.eye.media;

/** Accepts the accounts of the given types (Account.getType()). */
public class AccountTypeFilter implements AddressFilter
{
	protected final String[] types;

	public AccountTypeFilter(String... types)
	{
		this.types = types;
	}

	public boolean isAccepted(Account account)
	{
		// Exact, case-sensitive match; a null account, or no types given, accepts nothing.
		for(String type : types) if(account != null && type.equals(account.getType())) return true;
		return false;
	}
}
