package zalmerio.middleware.bl.commons.core;

/** How a job came to run. */
public enum ExecutionType
{
	UNKNOWN, SCHEDULED, MANUAL
}
