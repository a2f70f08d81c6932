/*
 * Holds the credentials of one web login and feeds them to the callbacks a login module asks for.
 * It keeps two flags that the validator can raise to record why the attempt was refused.
 */
package zalmerio.eye.jaas.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import jakarta.servlet.http.HttpServletRequest;
import lombok.Getter;

/**
 * Answers the callbacks of a web login: the user name and password posted with the request, and the request itself.
 * The validator tells it why a login was refused.
 */
public class WebCallbackHandler implements CallbackHandler {

	@Getter
	protected HttpServletRequest request;
	protected String username;
	/**
	 * Kept as a String; handle turns it into a char array for each PasswordCallback, and a null
	 * password is passed on as null.
	 */
	protected String password;

	@Getter
	protected boolean maxUserSessionsExceeded = false;
	@Getter
	protected boolean wrongUserOrPassword = false;

	public WebCallbackHandler(HttpServletRequest request, String username, String password) {
		this.request = request;
		this.username = username;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		// Callbacks are answered in array order. A NameCallback, PasswordCallback or
		// RequestCallback is filled in, while any other type stops the batch with
		// UnsupportedCallbackException and leaves the earlier ones already filled.
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback)callback).setName(username);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback)callback).setPassword(password == null ? null : password.toCharArray());
			} else if (callback instanceof RequestCallback) {
				((RequestCallback)callback).setRequest(request);
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	/**
	 * The flags only ever go from false to true here and no method clears them, so one handler
	 * records the refusals of a single attempt.
	 */
	public void setMaxUserSessionsExceeded() {
		maxUserSessionsExceeded = true;
	}

	public void setWrongUserOrPassword() {
		wrongUserOrPassword = true;
	}
}
