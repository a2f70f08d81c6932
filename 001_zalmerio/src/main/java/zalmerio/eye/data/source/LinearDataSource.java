package zalmerio.eye.data.source;

import zalmerio.eye.data.log.LogDataSource;

/** A log data source read item after item, forwards and backwards from a position. */
public abstract class LinearDataSource extends LogDataSource
{
}
