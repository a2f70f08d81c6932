package zalmerio.eye.knowledge;

/** The knowledge base of log types and applications, loaded in the background at start. */
public class KnowledgeEngine
{
	private static KnowledgeEngine instance = null;

	/**
	 * Created on first call; synchronized so two first callers cannot each create an instance.
	 */
	public static synchronized KnowledgeEngine getInstance()
	{
		if(instance == null) instance = new KnowledgeEngine();
		return instance;
	}
}
