package zalmerio.eye.data.source;

import zalmerio.eye.data.log.LogDataSource;

/** A log data source read item after item, forwards and backwards from a position. */
public abstract class LinearDataSource extends LogDataSource
{
	/** How the data is viewed (0: as read; 6: fast forward, reading on without going back). */
	protected int dataViewMode = 0;

	public void setDataViewMode(int dataViewMode)
	{
		this.dataViewMode = dataViewMode;
	}

	/** True when the source holds no data; the position is kept. */
	public boolean dsEmpty() throws Exception
	{
		DataReference ref = getRef();
		goStart();
		boolean empty = next() == null;
		if(ref != null) goToByRef(ref);
		else goStart();
		return empty;
	}
}
