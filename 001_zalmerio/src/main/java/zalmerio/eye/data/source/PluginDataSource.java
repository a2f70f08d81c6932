/*
 * Wraps a plugin-provided data source so it can act as a log data source. The plugin key selects
 * which plugin instance PluginManager creates. The JSON user data is decrypted when loaded from
 * XML and encrypted again when saved. The first update calls init, which merges the user data with
 * the linked account's data and hands the result to the plugin; after that, navigation,
 * references, connection state and error status are forwarded to the plugin instance.
 */
package zalmerio.eye.data.source;

import java.io.File;
import java.util.Comparator;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginInitializeFailedException;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;
import zalmerio.eye.util.StringUtil;

public class PluginDataSource extends LogDataSource
{
	private static final long	serialVersionUID	= -9212484119325034401L;

	public static final String ENCRYPTED_SUFFIX = "Encrypted__Field__Suffix";
	public static final String PASSWORD = "password";

	public static final String ATT_PLUGIN_KEY = "pluginKey";
	public static final String ATT_USER_DATA = "userData";	

	// json properties	
	private static final String TYPE_PROPERTY = "type";
	private static final String UI_PREFS_PROPERTY = "uiprefs";
	
	private ZalmeRioPluginDataSource zalmeRioPluginDataSource;
	private PluginKey pluginKey;
	private JSONObject userData; 

	protected boolean initiliazed = false;
	
	public PluginDataSource()
	{
	}

	/**
	 * Any failure here, whether a JSON parse error or a missing plugin, is logged and swallowed.
	 * pluginKey is assigned before parsing, so a bad userData string leaves the key set but
	 * userData and the plugin instance null.
	 */
	public PluginDataSource(PluginKey pluginKey, String userData)	
	{
		try
		{
			this.pluginKey = pluginKey;
			this.userData = (JSONObject) new JSONParser().parse(userData);
						
			PluginManager instance = PluginManager.getInstance();

			zalmeRioPluginDataSource = instance.createPluginDataSourceInstance(pluginKey);
		} catch (Exception e)
		{
			log.error("Could not create plugin data source instance: ", e);
		}		
	}

	// ~ xml methods

	/**
	 * Get xml configuration, including the plugin key and the user data with its fields encrypted.
	 * 
	 * @param doc
	 * @return Xml element that indicates the configuration.
	 */
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);

		elem.setAttribute(ATT_PLUGIN_KEY, pluginKey.toJsonString());
		
		try
		{
			// Passes a new JSONObject built from userData, so encryptFields works on a separate
			// map and the userData field keeps its decrypted values. If encryption fails, the
			// element is returned without the user data attribute.
			elem.setAttribute(ATT_USER_DATA, PluginManager.getInstance().encryptFields(pluginKey, new JSONObject(userData)));
		} catch (Exception e)
		{
			log.error("failed to encrypt the user data", e);
		}

		return elem;
	}

	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest)
	{
		super.setConfiguration(elem, lbmRequest);
		
		String pluginKeyStr = elem.getAttribute(ATT_PLUGIN_KEY);
		if ( pluginKeyStr != null )
		{
			// The key is parsed and the plugin instance rebuilt before the user data is read,
			// because decryption below uses this pluginKey. A PluginNotFoundException only logs
			// and leaves the previous instance in place.
			pluginKey = PluginKey.createKeyFromJsonString(pluginKeyStr);
			try
			{
				PluginManager instance = PluginManager.getInstance();

				zalmeRioPluginDataSource = instance.createPluginDataSourceInstance(pluginKey);
			} catch (PluginNotFoundException e)
			{
				log.error(e);
			}		
		}
		try
		{
			userData = PluginManager.getInstance().loadUserDataAndDecrypt(elem.getAttribute(ATT_USER_DATA), pluginKey);
		} catch (Exception e)
		{
			log.error("failed to parse the userData", e);
		}		
	}	
	
	@Override
	public void update() throws Exception
	{
		super.update();
		// init runs only once, on the first update, and always after the base update has finished.
		if (!initiliazed)
			init();
	}
	
	public void init() throws PluginInitializeFailedException
	{
		// The flag is set before any work, so if initialize throws, later updates will not call
		// init again.
		initiliazed = true;

		JSONObject tmp = new JSONObject();
		
		if (zalmeRioPluginDataSource != null)
		{		

			// getting the account (if exists)
			if (userData != null)
			{
				String accountId = userData == null ? null : (String) userData.get("pluginAccountId");
				// Account data is merged after the source's own user data, so account values win
				// on duplicate keys. For example, user data {"pluginAccountId":"a1","host":"x"}
				// merged with account data {"host":"y"} hands {"pluginAccountId":"a1","host":"y"}
				// to the plugin.
				tmp.putAll(userData);
				if (StringUtil.isNotEmpty(accountId))
				{
					PluginAccount acc = (PluginAccount) AddressBook.getInstance().getAccountById(accountId);
					// Called even when the address book has no account for the id, in which case
					// acc is null.
					setAccount(acc);
					
					if (acc != null && acc.getUserData() != null)
						tmp.putAll(acc.getUserData());
				}
			}
			
			// The plugin receives the merged settings as JSON text. When userData is null, it
			// receives an empty JSON object.
			zalmeRioPluginDataSource.initialize(tmp.toString());
		}
	}

	@Override
	public LogDataSourceResult nextLogResult() throws Exception
	{	
		return zalmeRioPluginDataSource.getNext();
		
	}

	@Override
	public LogDataSourceResult prevLogResult() throws Exception
	{
		return zalmeRioPluginDataSource.getPrev();
	}

	@Override
	public DataSourceResult next() throws Exception
	{
		return nextLogResult();
	}

	@Override
	public DataSourceResult prev() throws Exception
	{
		return prevLogResult();
	}
	
	@Override
	public void goToByRef(DataReference ref) throws Exception 
	{
		zalmeRioPluginDataSource.goToRef(ref);
	}
	
	@Override
	public DataReference getRef() throws Exception
	{
		// Unlike the other navigation methods, this returns null instead of delegating when no
		// plugin instance was created.
		return zalmeRioPluginDataSource == null ? null : zalmeRioPluginDataSource.getRef();
	}
	
	@Override
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception
	{
		return zalmeRioPluginDataSource.getMedianRef(from, to);
	}
	
	@Override
	public void goStart() throws Exception
	{
		zalmeRioPluginDataSource.goToStart();
	}
	
	@Override
	public void goEnd() throws Exception
	{
		zalmeRioPluginDataSource.goToEnd();
	}
	
	@Override
	public Comparator getDataRefComparator()
	{
		return null;
	}
	
	@Override
	public File[] getDataAsFiles()
	{
		return new File[0];
	}

	@Override
	public DataReferenceBuilder getDataReferenceBuilder()
	{
		return null;
	}
	
	@Override
	public String getInfo()
	{
		return null;
	}

	@Override
	public JobStatus getJobStatus()
	{
		return null;
	}

	@Override
	public String getID()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void dispose()
	{
	}
	
	public boolean isConnected()
	{
		// Reports not connected when no plugin instance exists.
		if (zalmeRioPluginDataSource != null)
			return zalmeRioPluginDataSource.isConnected();
		return false;
	}

	@Override
	public void setClosed(boolean isClosed)
	{
		super.setClosed(isClosed);
		// The plugin instance is closed on every call, whatever the value of isClosed.
		if (zalmeRioPluginDataSource != null)
			zalmeRioPluginDataSource.close();
	}

	@Override
	public long getSize()
	{
		return 0;
	}

	public void setAccount(PluginAccount pluginAccount)
	{
	}
	
	 
	public PluginKey getPluginKey()
	{
		return pluginKey;
	}

	 
	public void setPluginKey(PluginKey pluginKey)
	{
		this.pluginKey = pluginKey;
	}

	 
	public JSONObject getUserData()
	{
		return userData;
	}

	 
	public void setUserData(JSONObject userData)
	{
		this.userData = userData;
	}
	
	@Override
	public DataStatus getStatus()
	{
		DataStatus statusTemp = super.getStatus();
		// A failure already recorded by the base class is kept as is. Otherwise, a pending plugin
		// error message replaces the status with a DataStatus of code 2 carrying that message, and
		// this new status is also stored in the status field.
		if (statusTemp == null || !statusTemp.isFailed())
		{
			String message = zalmeRioPluginDataSource == null ? null : zalmeRioPluginDataSource.getLastErrorMessage();
			if (message != null)
			{
				statusTemp = new DataStatus(2, message);
				this.status = statusTemp;
			}
		}
		
		return statusTemp;
	}

	public ZalmeRioPluginDataSource getZalmeRioPluginDataSource()
	{
		return zalmeRioPluginDataSource;
	}
}
