package zalmerio.eye.data.log.store;

import java.util.Comparator;

import zalmerio.eye.data.source.DataReference;

/** Orders positions in the log store: by store file, then by offset in it. */
public class StoreDataSourceComparator implements Comparator<DataReference>
{
	@Override
	public int compare(DataReference o1, DataReference o2)
	{
		StoreFileDataReference r1 = (StoreFileDataReference)o1, r2 = (StoreFileDataReference)o2;
		int result = Long.compare(r1.getFileNumber(), r2.getFileNumber());
		return result != 0 ? result : Long.compare(r1.getOffset(), r2.getOffset());
	}
}
