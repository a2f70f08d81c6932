package zalmerio.eye.data.store.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;

/**
 * Collects the events of a log whose data comes from several sources (files) into the store: reads all the events of
 * the log's data source and orders them across the sources by the reader's comparator (the order read is kept for
 * events it finds equal); nextWrapper then hands them on in batches.
 */
@Getter
@Setter
public class MultiStoreDataSourceReader
{
	protected static Logger log = Logger.getLogger(MultiStoreDataSourceReader.class);

	protected Comparator<DataSourceResultDataPacket> comp;
	protected LinearDataSource linearDs;
	protected String lbmId;
	protected List<DataSourceResultDataPacket> collected = new ArrayList<>();

	protected String getReaderType()
	{
		return "store";
	}

	public StoreDataSourceReaderResponse initCollection()
	{
		StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();
		if(linearDs == null) return response;
		try
		{
			List<DataSourceResultDataPacket> packets = new ArrayList<>();
			LogDataSourceResult result;
			while((result = linearDs.nextLogResult()) != null) packets.add(new DataSourceResultDataPacket(result));
			if(comp != null) packets.sort(comp);
			collected.addAll(packets);
			response.setPackets(packets);
			response.setStatus(StoreDataSourceReaderResponse.STATUS_DONE);
		}
		catch(Exception e)
		{
			log.error("Failed to collect " + getReaderType() + " log " + lbmId, e);
			response.setStatus(StoreDataSourceReaderResponse.STATUS_NO_DATA);
		}
		return response;
	}

	/** The next collected events, at most the request's count; status 1 while more are left. */
	public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception
	{
		StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();
		int count = Math.min(readRequest.getMaxPackets(), collected.size());
		List<DataSourceResultDataPacket> batch = new ArrayList<>(collected.subList(0, count));
		collected.subList(0, count).clear();
		response.setPackets(batch);
		response.setStatus(!collected.isEmpty() ? StoreDataSourceReaderResponse.STATUS_MORE
				: count > 0 ? StoreDataSourceReaderResponse.STATUS_DONE : StoreDataSourceReaderResponse.STATUS_NO_DATA);
		return response;
	}
}
