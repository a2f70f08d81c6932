package zalmerio.eye.data.log.store;

import zalmerio.eye.data.source.LinearDataSource;

/** The data of a log kept in the log store (the files ZalmeRio writes for the data it collected), read by store position. */
public abstract class StoreDataSource extends LinearDataSource
{
	/** Frees what the source holds in memory; it reads its files again when next read. */
	public abstract void clear();
}
