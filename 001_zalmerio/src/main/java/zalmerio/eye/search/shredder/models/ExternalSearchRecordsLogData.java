package zalmerio.eye.search.shredder.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.source.DataReference;

/** The references of the records an earlier run found in one log, in log order, and where the log ended then. */
@Getter
@Setter
public class ExternalSearchRecordsLogData implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected List<DataReference> dataRefs = new ArrayList<>();
	/**
	 * lastRef is not counted: getDataRefsCount is the size of dataRefs only.
	 */
	protected DataReference lastRef;

	public int getDataRefsCount()
	{
		return dataRefs.size();
	}
}
