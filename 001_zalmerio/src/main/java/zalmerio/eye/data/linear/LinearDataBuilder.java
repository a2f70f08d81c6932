/*
 * Every default method reaches through getLinearRecordsBuilder to its record builder, so both must
 * be set before any call or a NullPointerException follows; implementers supply only
 * getLinearRecordsBuilder.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

/** Builds the linear (record by record) data of a log from its records builder. */
public interface LinearDataBuilder
{
	public LinearRecordsBuilder getLinearRecordsBuilder();

	public default void goStart() throws Exception
	{
		getLinearRecordsBuilder().getLinearRecordBuilder().goStart();
	}

	public default void goEnd() throws Exception
	{
		getLinearRecordsBuilder().getLinearRecordBuilder().goEnd();
	}

	public default void goTo(DataReference ref) throws Exception
	{
		getLinearRecordsBuilder().getLinearRecordBuilder().goTo(ref);
	}

	public default DataReference getCurrentReference() throws Exception
	{
		return getLinearRecordsBuilder().getLinearRecordBuilder().getRef();
	}

	/**
	 * Null when the record builder does not override getLinearDataSource, and the search results
	 * builder then returns null.
	 */
	public default LinearDataSource getLinearDataSource()
	{
		return getLinearRecordsBuilder().getLinearRecordBuilder().getLinearDataSource();
	}
}
