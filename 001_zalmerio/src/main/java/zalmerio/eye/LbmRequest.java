package zalmerio.eye;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;

/** How a log browser is to be loaded: information or static data only, error logging, cache use, cluster node. */
@Getter
@Setter
public class LbmRequest implements Cloneable
{
	protected String id;
	protected boolean infoOnly;
	protected boolean writeErrorToLog;
	protected boolean staticDataOnly;
	protected boolean internal;
	protected boolean allowNullId;
	protected boolean useCachedLbm;
	protected boolean useOnlineDataSource;
	protected ZalmeRioClusterNodeInfo clusterNode;
	/** The log browser listens to new data events of its log. */
	protected boolean dataEventListener = true;
	/** The references of the records read are made the actual ones of their data (e.g. store positions). */
	protected boolean updateActualRefIds;

	public LbmRequest(boolean infoOnly, boolean writeErrorToLog, boolean staticDataOnly)
	{
		// The request carries no id.
		this(null, infoOnly, writeErrorToLog, staticDataOnly);
	}

	public LbmRequest(String id, boolean infoOnly, boolean writeErrorToLog, boolean staticDataOnly)
	{
		this.id = id;
		this.infoOnly = infoOnly;
		this.writeErrorToLog = writeErrorToLog;
		this.staticDataOnly = staticDataOnly;
	}

	public void setLbmId(String lbmId)
	{
		// The same field that lombok's setId sets.
		this.id = lbmId;
	}

	@Override
	public Object clone()
	{
		try
		{
			// A shallow copy: the clone shares the same cluster node.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// Not reached, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
