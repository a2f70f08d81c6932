package zalmerio.eye.data.enrichment;

/** Enriches events with data of the enrichment tables; started when the Audity application is valid. */
public class EventEnrichmentEngine
{
	private static EventEnrichmentEngine instance = null;

	public static synchronized EventEnrichmentEngine getInstance()
	{
		// Synchronized so that concurrent first calls still build a single instance.
		if(instance == null) instance = new EventEnrichmentEngine();
		return instance;
	}
}
