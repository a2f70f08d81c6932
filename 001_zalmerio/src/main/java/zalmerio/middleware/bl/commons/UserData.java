package zalmerio.middleware.bl.commons;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.eye.site.UserContext;

/** What the middleware knows of the user a request runs for. */
@NoArgsConstructor
public class UserData {

	/**
	 * Null when built with the no-argument constructor and never set.
	 */
	@Getter
	@Setter
	protected UserContext userContext;

	public UserData(UserContext userContext) {
		this.userContext = userContext;
	}
}
