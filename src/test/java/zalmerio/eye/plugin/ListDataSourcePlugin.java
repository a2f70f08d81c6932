/*
 * A test plugin whose subpart is a data source over the strings in the "events" array of its JSON
 * configuration. A cursor pos moves over the array, and each reference is pos written as a decimal
 * string, so references can be stored, averaged and restored.
 */
package zalmerio.eye.plugin;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;

/** Test plugin: a data source over the "events" array of its JSON configuration; the reference is the index. */
@PluginId(id = "listds")
public class ListDataSourcePlugin extends AbstractPlugin
{
	@InstanceCreator
	public PluginSubpart createInstance(String subpartId)
	{
		// Returns a new ListDataSource whatever subpart id is asked for.
		return new ListDataSource();
	}

	public static class ListDataSource extends AbstractSubpart implements DataSource
	{
		/**
		 * Stays null until initialize parses the configuration.
		 */
		private JSONArray events;
		/**
		 * The index of the event getNext returns next, from 0 to events.size().
		 */
		private int pos;

		@Override
		public boolean initialize(ConfigurationDetails conf, ServiceManager serviceManager)
		{
			super.initialize(conf, serviceManager);
			try
			{
				// A parse error, a root that is not an object or an "events" value that is not an
				// array is recorded as the last error. A missing key leaves events null with no
				// error. In either case initialize returns false.
				events = (JSONArray)((JSONObject)new JSONParser().parse(conf.getContent())).get("events");
			}
			catch(Exception e)
			{
				setLastErrorMessage("bad configuration", e);
			}
			return initialized = events != null;
		}

		public DataResult getNext()
		{
			// Returns the event at pos and then advances. getPrev steps back first, so getNext
			// followed by getPrev returns the same event. With ["a","b"], getNext gives "a" (pos
			// 1) and getPrev gives "a" again (pos 0).
			if(pos >= events.size()) return null;
			DataResult r = new DataResult();
			r.setData((String)events.get(pos++));
			return r;
		}

		public DataResult getPrev()
		{
			if(pos <= 0) return null;
			DataResult r = new DataResult();
			r.setData((String)events.get(--pos));
			return r;
		}

		public void goToStart() { pos = 0; }
		public void goToEnd() { pos = events.size(); }

		public DataSourceReference getRef()
		{
			DataSourceReference ref = new DataSourceReference();
			ref.setReference(String.valueOf(pos));
			return ref;
		}

		public DataSourceReference getMedianRef(DataSourceReference lower, DataSourceReference upper)
		{
			DataSourceReference ref = new DataSourceReference();
			// Integer division rounds down, so references 2 and 7 give 4.
			ref.setReference(String.valueOf((Integer.parseInt(lower.getReference()) + Integer.parseInt(upper.getReference())) / 2));
			return ref;
		}

		public void gotoRef(DataSourceReference ref) { pos = Integer.parseInt(ref.getReference()); }
		public boolean isConnected() { return initialized; }
		public boolean connect() { return initialized; }
		public boolean close() { return true; }
		public DataRequestResponse sendDataRequest(DataRequest dataRequest) { return null; }
		public boolean verifyConnection(ConfigurationDetails conf) { return true; }
	}
}
