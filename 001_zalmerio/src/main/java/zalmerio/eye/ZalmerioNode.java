package zalmerio.eye;

/** An object of the ZalmeRio tree (module member, monitor) known by its id. */
public interface ZalmerioNode
{
	/**
	 * The id other objects use to find this node.
	 */
	public String getId();
}
