package zalmerio.eye.data.dataflow;

/** The data flows of the server (transformers and filters between sources and forwarders), created in the background at start. */
public class DataFlowManager
{
	private static DataFlowManager instance = null;

	public static synchronized DataFlowManager getInstance()
	{
		// Synchronized so that concurrent first calls still build a single instance.
		if(instance == null) instance = new DataFlowManager();
		return instance;
	}
}
