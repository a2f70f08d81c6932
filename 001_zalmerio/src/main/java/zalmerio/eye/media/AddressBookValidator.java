package zalmerio.eye.media;

/** Checks a change of the address book; throws IllegalArgumentException to refuse it. */
public interface AddressBookValidator
{
	/**
	 * Called before the change; a throw stops it.
	 */
	public void beforeRemoveAccount(Account account) throws IllegalArgumentException;

	public void beforeDisableAccount(Account account) throws IllegalArgumentException;
}
