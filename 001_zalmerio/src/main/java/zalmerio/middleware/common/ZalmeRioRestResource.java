package zalmerio.middleware.common;

import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.log4j.Logger;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.ModelViewRepresentation;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.rest.resources.filters.SecuredFilter;

/** The base of the REST resources: a request for the user of the HTTP request, run by an executer and answered as JSON. */
public abstract class ZalmeRioRestResource
{
	protected static final Logger log = Logger.getLogger(ZalmeRioRestResource.class);
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The user name is null when request is null or has no session, because getSession(false)
	 * never creates one.
	 */
	protected BERequest createRequest(HttpServletRequest request, String name, List<String> permissions)
	{
		HttpSession session = request != null ? request.getSession(false) : null;
		UserSecurity user = new UserSecurity();
		// SecuredFilter sets this attribute once a user is authenticated.
		user.setName(session != null ? (String)session.getAttribute(SecuredFilter.USER_ATTRIBUTE) : null);
		return new BERequest(new UserContext(user), name, permissions);
	}

	/** The builder of the given view type (table, ...) of the model configured under confModelName. */
	protected AbstractViewRepresentation getViewRepresentation(String viewType, String confModelName)
	{
		AbstractViewRepresentation view = new ModelViewRepresentation(viewType);
		view.setModelConfKey(confModelName);
		return view;
	}

	/** Runs the executer for the request: its result, its error or a MiddlewareException's status, as a JSON ZalmeRioResponse. */
	protected Response proccessRequest(BEExecuter executer, BERequest request)
	{
		ZalmeRioResponse response = new ZalmeRioResponse();
		// The executer runs as the request's user.
		executer.setUserContext(request.getUserContext());
		try
		{
			Object result = executer.execute();
			// An executer error still returns its result, but under status 500 with the executer's
			// message.
			if(executer.isError()) response.setParams(false, 500, executer.getError());
			else response.setParams(true, 200, null);
			response.setResponse(result);
		}
		catch(MiddlewareException e)
		{
			log.error("Failed to process request " + request.getName(), e);
			// Uses the exception's own HTTP status. This catch must stay before the general one.
			response.setParams(false, e.getHttpStatus(), e.getMessage());
		}
		catch(Exception e)
		{
			log.error("Failed to process request " + request.getName(), e);
			response.setParams(false, 500, e.getMessage());
		}
		try
		{
			// The HTTP status always matches the one in the JSON body.
			return Response.status(response.getHttpStatusCode()).entity(MAPPER.writeValueAsString(response)).type(MediaType.APPLICATION_JSON).build();
		}
		catch(Exception e)
		{
			log.error("Failed to write the response of " + request.getName(), e);
			// If the body can't be written, a bare 500 with no body is sent.
			return Response.serverError().build();
		}
	}
}
