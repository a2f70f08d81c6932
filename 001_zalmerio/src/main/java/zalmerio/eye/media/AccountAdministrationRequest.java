package zalmerio.eye.media;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.UserContext;

/** An account added or removed, by whom, with the extra data of the request. */
@Getter
@Setter
public class AccountAdministrationRequest
{
	protected final Account account;
	protected final UserContext userContext;
	protected HashMap<?, ?> extraData;

	public AccountAdministrationRequest(Account account, UserContext userContext)
	{
		this.account = account;
		this.userContext = userContext;
	}
}
