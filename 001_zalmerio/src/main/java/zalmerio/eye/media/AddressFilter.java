package zalmerio.eye.media;

/** Selects accounts of the address book. */
public interface AddressFilter
{
	public boolean isAccepted(Account account);
}
