/*
 * Reuses the listener multi-store reader, swapping its comparator for a
 * PluginDataPacketsComparator whose unknownPrefixFirst setting comes from configuration and
 * defaults to true. Its reading and initialization pass straight through to the parent.
 */
package zalmerio.eye.data.store.collection.listeners;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;

public class PluginListenerMultiStoreDataSourceReader extends HttpListenerMultiStoreDataSourceReader
{
	public PluginListenerMultiStoreDataSourceReader()
	{
		super();
		// super() first installs the HTTP comparator, and this line overwrites it. The plugin
		// comparator must therefore be assigned after the super call.
		comp = new PluginDataPacketsComparator(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeDataSourceReader.plugin.sourcesCompare.unknownPrefixFirst", true));			
	}
	
	@Override
	public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception
	{
		return super.nextWrapper(readRequest);
	}
	
	@Override
	public StoreDataSourceReaderResponse initCollection()
	{
		return super.initCollection();
	}
}
