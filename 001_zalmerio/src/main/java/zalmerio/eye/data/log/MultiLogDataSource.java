package zalmerio.eye.data.log;

import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataSource;

/** The data of a log read from the log store, with its source of new data behind it. */
public abstract class MultiLogDataSource extends LinearDataSource
{
	/**
	 * The store part of the log, apart from its source of new data.
	 */
	public abstract StoreDataSource getStoreDataSource();
}
