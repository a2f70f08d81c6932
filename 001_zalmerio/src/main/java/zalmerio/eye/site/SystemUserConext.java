package zalmerio.eye.site;

/** The user context of the system itself. */
public class SystemUserConext
{
	/**
	 * One shared context with a null user, which UserContext lets see and edit everything.
	 */
	private static final UserContext SYSTEM_USER_CONTEXT = new UserContext(null);

	public static UserContext getSystemUserContext()
	{
		return SYSTEM_USER_CONTEXT;
	}
}
