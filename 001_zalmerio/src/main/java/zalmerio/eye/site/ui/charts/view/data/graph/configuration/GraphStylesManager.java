/*
 * Keeps one shared instance, created on the first getInstance call; synchronization stops
 * concurrent first calls from creating two.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.configuration;

/** The styles of the graph views. */
public class GraphStylesManager
{
	private static GraphStylesManager instance = null;

	public static synchronized GraphStylesManager getInstance()
	{
		if(instance == null) instance = new GraphStylesManager();
		return instance;
	}
}
