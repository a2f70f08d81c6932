package zalmerio.middleware.bl.commons.core;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.site.UserContext;

/** A back-end request of a REST call: the user it runs for, its name and the permissions it needs. */
@Getter
@Setter
@AllArgsConstructor
public class BERequest
{
	protected UserContext userContext;
	protected String name;
	/**
	 * Only carried here; nothing in this class checks the permissions.
	 */
	protected List<String> permissions;
}
