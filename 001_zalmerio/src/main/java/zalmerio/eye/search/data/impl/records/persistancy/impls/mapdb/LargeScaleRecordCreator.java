package zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb;

/** Makes the events of a large list again from what the list kept of them (their log, reference and time). */
public interface LargeScaleRecordCreator<T>
{
	/**
	 * Builds one record from one entry the list kept for it.
	 */
	public T createRecord(Object obj);
}
