package zalmerio.eye.util.hosts;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.UserContext;

/** A host to add or update in the hosts list, with its default account. */
@Getter
@Setter
public class UpdateHostInfoRequest
{
	/**
	 * The key in HostsManager: a later request for the same host replaces the earlier one.
	 */
	protected String host;
	protected String name;
	protected String defaultAccountId;
	protected UserContext userContext;
}
