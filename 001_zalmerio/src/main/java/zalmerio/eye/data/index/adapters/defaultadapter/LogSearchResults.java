package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.source.DataReference;

/** The records an index search matched in a log, in the order they are read (ascending or descending in the log). */
public class LogSearchResults implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final String logId;
	protected final List<DataReference> refs;
	protected final Set<DataReference> refsSet;
	protected final boolean ascend;
	protected final LogSearchInfo searchInfo;

	public LogSearchResults(String logId, List<DataReference> refs, boolean ascend, LogSearchInfo searchInfo)
	{
		this.logId = logId;
		// The list is kept as given; the set is copied from it now, so later changes to the list
		// are missed by contains.
		this.refs = refs;
		// The set answers contains without scanning the list.
		this.refsSet = new HashSet<>(refs);
		this.ascend = ascend;
		this.searchInfo = searchInfo;
	}

	public String getLogId()
	{
		return logId;
	}

	public List<DataReference> getRefs()
	{
		return refs;
	}

	public boolean isAscend()
	{
		return ascend;
	}

	public LogSearchInfo getSearchInfo()
	{
		return searchInfo;
	}

	/** True when the search matched the record at the reference. */
	public boolean contains(DataReference ref)
	{
		return refsSet.contains(ref);
	}
}
