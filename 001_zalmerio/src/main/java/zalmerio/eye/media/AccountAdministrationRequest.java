package zalmerio.eye.media;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.UserContext;

/** An account added or removed, by whom, with the extra data of the request and what goes with a removed account. */
@Getter
@Setter
public class AccountAdministrationRequest
{
	protected final Account account;
	protected final UserContext userContext;
	/**
	 * With wildcard types, entries can be read but not put through this reference.
	 */
	protected HashMap<?, ?> extraData;
	/** what goes with a removed account: its collection units, storage and listener logs, collected data */
	protected boolean removeCollectionUnits;
	/**
	 * All removal flags start false, so a removal keeps everything that is not asked for.
	 */
	protected boolean removeStorageLbms;
	protected boolean removeListenerLbms;
	protected boolean removeCollectedData;

	public AccountAdministrationRequest(Account account, UserContext userContext)
	{
		this.account = account;
		this.userContext = userContext;
	}
}
