package zalmerio.support;

import zalmerio.support.basic.SystemLogsQueryHandler;

/** Gives the handler of a support query by its type; null for a type no handler answers. */
public class SupportManager
{
	private static final SupportManager instance = new SupportManager();

	public static SupportManager getInstance()
	{
		return instance;
	}

	public SupportQueryHandler getSupportHandlerByQuery(SupportQuery query)
	{
		// A new handler on each call, since a handler keeps its last result. The type match is
		// case-sensitive.
		if(SystemLogsQueryHandler.QUERY_TYPE.equals(query.getType())) return new SystemLogsQueryHandler();
		return null;
	}
}
