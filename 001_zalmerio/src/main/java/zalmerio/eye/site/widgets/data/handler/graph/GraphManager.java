package zalmerio.eye.site.widgets.data.handler.graph;

/** The graph views; on when the property graph.enabled is true. */
public class GraphManager
{
	private static GraphManager instance = null;

	public static synchronized GraphManager getInstance()
	{
		if(instance == null) instance = new GraphManager();
		return instance;
	}

	public boolean isEnabled()
	{
		// Read on each call; false when graph.enabled is not set.
		return zalmerio.config.Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.enabled", false);
	}
}
