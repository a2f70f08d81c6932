/*
 * Loads a plugin from a temporary directory holding its metadata.json and checks PluginDataSource
 * with it. A data source is saved to XML and built again from it, and its events are then read one
 * by one and from a saved reference. The password in the user data is not saved in plain text. An
 * error from the plugin's init shows as a failed status with its message, while a key of no loaded
 * plugin gives no status.
 */
package zalmerio.eye.data.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import zalmerio.TestRoot;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.plugin.ListDataSourcePlugin;
import zalmerio.eye.plugin.PluginInitializeFailedException;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

class PluginDataSourceTest
{
	/**
	 * The plugin id and data source id match those written to metadata.json.
	 */
	private static final PluginKey KEY = new PluginKey("listds", "list");

	@BeforeAll
	static void plugin(@TempDir Path dir) throws Exception
	{
		TestRoot.init();
		Files.writeString(dir.resolve("metadata.json"), "{\"pluginId\":\"listds\",\"pluginClass\":\"" + ListDataSourcePlugin.class.getName()
				+ "\",\"datasources\":[{\"id\":\"list\"}]}");
		PluginManager.getInstance().loadPluginDirectory(dir.toString());
	}

	@Test
	void eventsAreReadAfterTheXmlRoundTripWithThePasswordStoredEncrypted() throws Exception
	{
		// The user data is JSON: the list of events the plugin returns and a password.
		PluginDataSource saved = new PluginDataSource(KEY, "{\"events\":[\"e1\",\"e2\",\"e3\"],\"password\":\"pw1\"}");
		Element elem = saved.getConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		// The saved attribute does not hold the password as written, while the object still
		// returns it.
		assertFalse(elem.getAttribute(PluginDataSource.ATT_USER_DATA).contains("pw1"));
		assertEquals("pw1", saved.getUserData().get("password"));

		PluginDataSource ds = new PluginDataSource();
		ds.setConfiguration(elem, null);
		assertEquals("pw1", ds.getUserData().get("password"));
		// After update the source reports itself connected and can be read.
		ds.update();
		assertTrue(ds.isConnected());

		assertEquals("e1", ds.next().getValue());
		DataReference afterFirst = ds.getRef();
		assertEquals("e2", ds.nextLogResult().getValue());
		LogDataSourceResult third = ds.nextLogResult();
		assertEquals("e3", third.getValue());
		// After the third event next gives null.
		assertNull(ds.next());
		ds.goToByRef(afterFirst);
		assertEquals("e2", ds.next().getValue());
		// Null status after normal reading means no failure was recorded.
		assertNull(ds.getStatus());
	}

	@Test
	void pluginErrorsBecomeAFailedStatus()
	{
		// events must be a list; a string makes init throw and records the plugin's message as a
		// failed status.
		PluginDataSource ds = new PluginDataSource(KEY, "{\"events\":\"none\"}");
		assertThrows(PluginInitializeFailedException.class, ds::init);
		assertTrue(ds.getStatus().isFailed());
		assertEquals("bad configuration", ds.getStatus().getMessage());

		assertNull(new PluginDataSource(new PluginKey("no_such_plugin", "x"), "{}").getStatus());
	}
}
