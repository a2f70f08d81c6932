/*
 * Reads a listener's collected data from several stores, merging them with an
 * HttpDataPacketsComparator whose unknownPrefixFirst setting comes from configuration and defaults
 * to false. After a successful base initCollection, when the linear source is a multi-file source,
 * it splits that source by source key and calls removeOldListenerFiles once for each key. The
 * listener account info id must be set before initCollection, since each of those calls uses it.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.MultiStoreDataSourceReader;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

public class HttpListenerMultiStoreDataSourceReader extends MultiStoreDataSourceReader
{
	protected String listenerAccountInfoId;
	
	public HttpListenerMultiStoreDataSourceReader()
	{
		super();
		// Replaces the comparator set by the base constructor, so packets are ordered by their
		// "XPLG:[...]" timestamps.
		comp = new HttpDataPacketsComparator(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeDataSourceReader.http.sourcesCompare.unknownPrefixFirst", false));
	}
	
	@Override
	protected String getReaderType()
	{
		return "listener";
	}		
	
	@Override
	public StoreDataSourceReaderResponse initCollection()
	{
		StoreDataSourceReaderResponse readersResponse = super.initCollection();
		// Cleanup runs only when the base call returns a response with status 2.
		if (readersResponse != null && readersResponse.getStatus() == 2)
		{
			if (linearDs instanceof MultiFilesDataSource)
			{
				MultiFilesDataSource mfds = (MultiFilesDataSource)linearDs;
				HashMap<String, MultiFilesDataSource> sourceKeysDataSources = mfds.splitBySourceKeys();
				String path = null;
				// If no log info is found for lbmId, or it has no path, path stays null and is
				// passed as null.
				ListenerAccountLogInfo logInfo = ListenersManager.getInstance().getListenerAccountLogInfoFromLbmId(lbmId);
				if (logInfo != null && logInfo.getPath() != null)
				{					
					path = logInfo.getPath();
				}
				
				if (sourceKeysDataSources != null)
				{
					Iterator<String> keys = sourceKeysDataSources.keySet().iterator();
					String sourceKey = null;
					while (keys.hasNext())
					{
						sourceKey = keys.next();
						// Only the last key visited gets updateTime true; for keys a, b and c
						// visited in that order, the values are false, false, true. HashMap
						// iteration order is not defined, so which key comes last is not fixed.
						boolean updateTime = keys.hasNext() ? false : true;
						ListenersManagerHelper.removeOldListenerFiles(listenerAccountInfoId, "", sourceKey, updateTime, true, path);
					}
				}
			}						
		}
		
		return readersResponse;
	}
	
	public String getListenerAccountInfoId()
	{
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId)
	{
		this.listenerAccountInfoId = listenerAccountInfoId;
	}
}
