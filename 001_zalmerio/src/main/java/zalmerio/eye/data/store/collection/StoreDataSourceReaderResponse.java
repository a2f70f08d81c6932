package zalmerio.eye.data.store.collection;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;

/** The events a store reader handed on and its status: 0 nothing to read, 1 more to read, 2 all read. */
@Getter
@Setter
public class StoreDataSourceReaderResponse
{
	public static final int STATUS_NO_DATA = 0;
	public static final int STATUS_MORE = 1;
	public static final int STATUS_DONE = 2;

	protected int status = STATUS_NO_DATA;
	protected List<DataSourceResultDataPacket> packets = new ArrayList<>();
}
