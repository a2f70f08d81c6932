/*
 * Keeps one shared instance, created lazily by getInstance; synchronization stops two threads from
 * each creating one.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

/** The structures of the graph views. */
public class GraphStructuresManager
{
	private static GraphStructuresManager instance = null;

	public static synchronized GraphStructuresManager getInstance()
	{
		if(instance == null) instance = new GraphStructuresManager();
		return instance;
	}
}
