package zalmerio.eye.data.store.collection;

import lombok.Getter;
import lombok.Setter;

/** A read of collected events from a store reader: at most maxPackets of them. */
@Getter
@Setter
public class StoreDataSourceReaderRequest
{
	protected int maxPackets = 1000;
}
