package zalmerio.eye.jaas.callback;

import javax.security.auth.callback.Callback;

import jakarta.servlet.http.HttpServletRequest;
import lombok.Getter;
import lombok.Setter;

/**
 * asks the callback handler for the HTTP request being authenticated and, during a login, its login information.
 */
@Getter
@Setter
public class RequestCallback implements Callback {

	private HttpServletRequest request;
	/**
	 * WebCallbackHandler fills only the request, so this stays null unless another handler sets
	 * it.
	 */
	private LoginInfoRequest loginInfo;
}
