package zalmerio.eye.search.data.impl.records;

import lombok.Getter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;

/** A cursor over the record references an earlier run found in a log: next and previous, from the start or the end. */
public class SearchDataRecordsLogExternalData
{
	protected final String logId;
	@Getter
	protected final ExternalSearchRecordsLogData extenalData;
	/**
	 * -1 is before the first reference; getDataRefsCount() is past the last.
	 */
	protected int index = -1;

	public SearchDataRecordsLogExternalData(String logId, ExternalSearchRecordsLogData extenalData)
	{
		this.logId = logId;
		this.extenalData = extenalData;
	}

	public void goToEndRef()
	{
		// After this, getPrevRef returns the last reference.
		index = extenalData.getDataRefsCount();
	}

	/** The next reference, null past the last. */
	public DataReference getNextRef()
	{
		// With 3 references at index 2 this returns null and sets the index to 3, so a following
		// getPrevRef returns the last one again.
		if(index + 1 >= extenalData.getDataRefsCount())
		{
			index = extenalData.getDataRefsCount();
			return null;
		}
		return extenalData.getDataRefs().get(++index);
	}

	/** The previous reference, null before the first. */
	public DataReference getPrevRef()
	{
		// At index 0 this returns null and sets the index to -1, so a following getNextRef returns
		// the first one.
		if(index - 1 < 0)
		{
			index = -1;
			return null;
		}
		return extenalData.getDataRefs().get(--index);
	}

	/** Where the log ended when the references were taken. */
	public DataReference getLastRef()
	{
		return extenalData.getLastRef();
	}
}
