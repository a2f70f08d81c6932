/*
 * Tests the plugin manager. It loads a plugin directory described by metadata.json and its form
 * files, and creates an initialized data forwarder subpart from a JSON configuration. It checks
 * the exceptions for a bad class name and for an unknown plugin, the error text of an
 * uninitialized sender, and the refusal of a directory without metadata. It also checks a plugin
 * account whose field marked encryptField in the account form is stored encrypted in XML and reads
 * back in plain text.
 */
package zalmerio.eye.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.forwarders.PluginDataForwarderFactory;
import com.zalmerio.plugins.impl.forwarders.syslog.SyslogDataForwarder;

import zalmerio.eye.media.plugins.PluginAccount;

class PluginManagerTest
{
	/**
	 * The plugin id and subpart id that pluginDir's metadata declares.
	 */
	private static final PluginKey KEY = new PluginKey("test_forwarder", "syslog");

	@BeforeAll
	static void root()
	{
		zalmerio.TestRoot.init();
	}

	/** A plugin directory: metadata.json naming the plugin class (of this build) and a subpart whose account form has a secure field. */
	static Path pluginDir(Path dir) throws Exception
	{
		// The metadata maps the ACCOUNT form to account.json under forms. In that form token
		// carries encryptField and host does not.
		Files.writeString(dir.resolve("metadata.json"), "{\"pluginId\":\"test_forwarder\","
				+ "\"pluginClass\":\"com.zalmerio.plugins.impl.forwarders.BasicDataForwarderPlugin\","
				+ "\"dataForwarders\":[{\"id\":\"syslog\",\"name\":\"Syslog\",\"forms\":{\"ACCOUNT\":\"account.json\"}}]}");
		Files.createDirectories(dir.resolve("forms"));
		Files.writeString(dir.resolve("forms/account.json"),
				"{\"sections\":[{\"fields\":[{\"id\":\"host\"},{\"id\":\"token\",\"encryptField\":true}]}]}");
		return dir;
	}

	@Test
	void loadsPluginDirectoryAndCreatesInitializedSubpart(@TempDir Path dir) throws Exception
	{
		PluginManager manager = PluginManager.getInstance();
		// A shipped plugin is expected to be loaded already once the instance exists.
		assertNotNull(manager.getPluginInfo(new PluginKey("dataforwarder")), "shipped plugin loaded at start");

		// Loading this directory yields exactly one plugin.
		assertEquals(1, manager.loadPluginDirectory(pluginDir(dir).toString()).size());
		assertEquals("Syslog", manager.getSubpartMetadataByKey(KEY, PluginSubtypes.DataForwarder).getDisplayName());

		// The configuration's class names the forwarder implementation, and the factory is
		// expected to create instances of that class.
		PluginDataForwarderFactory factory = (PluginDataForwarderFactory) manager.createInitializedSubpart(KEY,
				"{\"name\":\"to syslog\",\"class\":\"" + SyslogDataForwarder.class.getName() + "\"}", ConfigurationFileType.JSON);
		assertEquals("to syslog", factory.getName());
		assertTrue(factory.createDataForwarder(null) instanceof SyslogDataForwarder);

		// An unknown forwarder class fails initialization, and an unknown plugin id fails with
		// PluginNotFoundException.
		assertThrows(PluginInitializeFailedException.class, () -> manager.createInitializedSubpart(KEY,
				"{\"name\":\"x\",\"class\":\"no.such.Forwarder\"}", ConfigurationFileType.JSON));
		assertThrows(PluginNotFoundException.class, () -> manager.createSubpartInstance(new PluginKey("no_such_plugin", "x")));
	}

	@Test
	void senderNotInitializedSaysWhyItIsNotConnected() throws Exception
	{
		PluginSubpart sender = PluginManager.getInstance().createSubpartInstance(new PluginKey("webhook", "webhook"));
		assertFalse(sender.isConnected());
		// The trailing space is part of the expected message.
		assertEquals("Sender was not initialized ", sender.getLastErrorMessage().getMessage());
	}

	@Test
	void directoryWithoutMetadataIsRefused(@TempDir Path dir) throws Exception
	{
		// A resources.txt alone loads nothing, even though it names a valid plugin class.
		Files.writeString(dir.resolve("resources.txt"), "className=com.zalmerio.plugins.impl.forwarders.BasicDataForwarderPlugin\n");
		assertTrue(PluginManager.getInstance().loadPluginDirectory(dir.toString()).isEmpty());
	}

	@Test
	void secureFieldOfPluginAccountIsStoredEncryptedAndReadBack(@TempDir Path dir) throws Exception
	{
		// Loads the test plugin, whose account form marks token as secure. KEY names that plugin.
		PluginManager.getInstance().loadPluginDirectory(pluginDir(dir).toString());
		PluginAccount account = new PluginAccount(KEY, 0);
		account.setId("acc1");
		account.setAccountName("forwarder account");
		JSONObject userData = new JSONObject();
		userData.put("host", "h1");
		userData.put("token", "s3cret");
		account.setUserData(userData);

		// The user data attribute is JSON, with host in clear text and token not.
		Element elem = account.getConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		String stored = elem.getAttribute(PluginAccount.ATT_USER_DATA);
		assertFalse(stored.contains("s3cret"));
		assertTrue(stored.contains("\"host\":\"h1\""));

		PluginAccount read = new PluginAccount();
		// Reading from the element alone restores the plugin key, the decrypted token and the
		// plain host.
		read.setConfiguration(elem);
		assertEquals(KEY, read.getPluginKey());
		assertEquals("s3cret", read.getUserDataByKey("token"));
		assertEquals("h1", read.getUserDataByKey("host"));
	}
}
