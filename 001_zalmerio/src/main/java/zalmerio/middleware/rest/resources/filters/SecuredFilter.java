package zalmerio.middleware.rest.resources.filters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * Authenticates the requests of @Secured resources: the user of the HTTP session, or the Basic credentials of the
 * request checked by the realm's validator (the user is then kept in the session); any other request gets 401.
 */
@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class SecuredFilter implements ContainerRequestFilter
{
	/** the session attribute holding the name of the authenticated user */
	public static final String USER_ATTRIBUTE = "zalmerio.user";

	@Context
	protected HttpServletRequest request;

	@Override
	public void filter(ContainerRequestContext context)
	{
		HttpSession session = request.getSession(false);
		// An authenticated session passes without the Authorization header being read.
		if(session != null && session.getAttribute(USER_ATTRIBUTE) != null) return;
		String user = authenticate(context.getHeaderString(HttpHeaders.AUTHORIZATION));
		if(user == null)
		{
			context.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"ZalmeRio\"").build());
			return;
		}
		// The session gets a new id after login, so an id issued before the login never carries
		// the user.
		if(session != null) request.changeSessionId();
		request.getSession(true).setAttribute(USER_ATTRIBUTE, user);
	}

	/** the user of Basic credentials the realm accepts, else null */
	protected String authenticate(String authorization)
	{
		// The scheme name matches in any case, so "basic " works too.
		if(authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String credentials;
		try
		{
			// The credentials are decoded as UTF-8. Malformed Base64 gives null and so a 401.
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
		// The split is at the first colon: "admin:a:b" gives user "admin" and password "a:b".
		int colon = credentials.indexOf(':');
		if(colon < 0) return null;
		String user = credentials.substring(0, colon);
		String password = credentials.substring(colon + 1);
		// Fills only the name and password callbacks and leaves any other callback untouched.
		CallbackHandler handler = callbacks -> {
			for(Callback c : callbacks)
			{
				if(c instanceof NameCallback) ((NameCallback)c).setName(user);
				else if(c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password.toCharArray());
			}
		};
		return ZalmerioSecurityManager.getInstance().getZalmerioRealm().createValidator().validate(handler) ? user : null;
	}
}
