package zalmerio.eye.jaas.callback;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * login details handed to a validator with the request: whether a login is under way and what it produced.
 */
@Getter
@AllArgsConstructor
public class LoginInfoRequest {

	private boolean login;
	/**
	 * Read this only while login is true. It is typed Object, so readers cast it to what the login
	 * produced.
	 */
	private Object loginContent;
}
