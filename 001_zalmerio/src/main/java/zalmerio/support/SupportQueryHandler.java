package zalmerio.support;

/** Answers the support queries of one type. */
public interface SupportQueryHandler
{
	public void process(SupportQuery query);

	/**
	 * SystemLogsQueryHandler gives a result with null data until process runs.
	 */
	public SupportQueryResult getQueryResult();
}
