package zalmerio.eye.search.common;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.UserContext;

/** A search as the search engine runs it: its query, the user, the index time step and whether the events are limited. */
@Getter
@Setter
public class SearchDataRequest
{
	protected String query;
	protected UserContext userContext;
	protected long step;
	protected boolean eventLimitApplied;
}
