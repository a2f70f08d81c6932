package zalmerio.eye.plugin.datasources;

import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.plugin.PluginInitializeFailedException;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.util.StringUtil;

/**
 * The host side of a plugin data source: initializes the plugin's DataSource subpart and turns its DataResults and
 * DataSourceReferences into log results and data references.
 */
public class ZalmeRioPluginDataSource {

	private final PluginKey pluginKey;
	private final DataSource dataSource;

	public ZalmeRioPluginDataSource(PluginKey pluginKey, DataSource dataSource) {
		this.pluginKey = pluginKey;
		this.dataSource = dataSource;
	}

	/** Initializes the plugin data source with its JSON configuration (user data merged with the account's). */
	public void initialize(String json) throws PluginInitializeFailedException {
		try {
			// Goes through the manager so the plugin's class loader and cache directory are set. A
			// missing plugin becomes an initialize failure with the same message.
			PluginManager.getInstance().initializeSubpart(pluginKey, dataSource, json, ConfigurationFileType.JSON);
		} catch (PluginNotFoundException e) {
			throw new PluginInitializeFailedException(e.getMessage());
		}
	}

	public LogDataSourceResult getNext() throws Exception {
		return toResult(dataSource.getNext());
	}

	public LogDataSourceResult getPrev() throws Exception {
		return toResult(dataSource.getPrev());
	}

	private LogDataSourceResult toResult(DataResult result) {
		// The reference is read right after the move that produced the result. A null result gives
		// null.
		return result == null ? null : new LogDataSourceResult(result.getData(), getRef());
	}

	public DataReference getRef() {
		return toDataReference(dataSource.getRef());
	}

	public void goToRef(DataReference ref) throws Exception {
		dataSource.gotoRef(toDataSourceReference(ref));
	}

	public DataReference getMedianRef(DataReference from, DataReference to) {
		return toDataReference(dataSource.getMedianRef(toDataSourceReference(from), toDataSourceReference(to)));
	}

	public void goToStart() throws Exception {
		dataSource.goToStart();
	}

	public void goToEnd() throws Exception {
		dataSource.goToEnd();
	}

	public boolean isConnected() {
		return dataSource.isConnected();
	}

	public boolean close() {
		return dataSource.close();
	}

	/** The message of the plugin's last error, or null when it has none. */
	public String getLastErrorMessage() {
		XplgResponse error = dataSource.getLastErrorMessage();
		// A validation response, or one with an empty message, counts as no error.
		return error == null || error.getValidation() || StringUtil.isEmpty(error.getMessage()) ? null : error.getMessage();
	}

	/**
	 * null references pass through as null in both directions.
	 */
	private static DataReference toDataReference(DataSourceReference ref) {
		return ref == null ? null : new PluginDataReference(ref.getReference());
	}

	private static DataSourceReference toDataSourceReference(DataReference ref) {
		if (ref == null) {
			return null;
		}
		DataSourceReference result = new DataSourceReference();
		// Only PluginDataReference values are accepted, and any other DataReference fails the
		// cast.
		result.setReference(((PluginDataReference) ref).getReference());
		return result;
	}
}
