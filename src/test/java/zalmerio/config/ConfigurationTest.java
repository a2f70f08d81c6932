/*
 * Checks the program configuration loaded from the temporary test root, covering typed property
 * reads with defaults, a write and read round trip of zalmerioInit.prop, and taking the master
 * role through the cluster lock file.
 */
package zalmerio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.TestRoot;
import zalmerio.eye.util.ZalmerioFileLock;

class ConfigurationTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void loadsTheShippedRootAndReadsTypedProperties()
	{
		Configuration conf = Configuration.getInstance();
		assertTrue(conf.isConfigurationValid());
		// A slash is appended to both absolute paths so they compare equal however the root path
		// ends.
		assertEquals(new File(TestRoot.init().toString()).getAbsolutePath() + "/", new File(Configuration.ZALMERIO_ROOT_PATH).getAbsolutePath() + "/");
		PropertyManager props = conf.getPropertiesManager();
		// The placeholder is returned as stored, not expanded.
		assertEquals("${zalmerio.host.ip}", props.getProperty("uid.structure"));
		assertFalse(props.getPropertyAsBoolean("developmentMode", true));
		assertEquals(7, props.getPropertyAsInt("no.such.property", 7));
		assertEquals("30", zalmerio.eye.security.ZalmerioSecurityManager.getInstance().getSessionTimeout());
	}

	@Test
	void initPropRoundTrip(@TempDir Path dir)
	{
		// user.dir points at a temporary directory, so zalmerioInit.prop is written there and not
		// in the working directory.
		TestRoot.inUserDir(dir, () -> {
			Configuration conf = Configuration.getInstance();
			conf.setZalmerioInitPropValue("zalmerio.test.key", "value 1", true);
			assertTrue(new File(dir.toFile(), "zalmerioInit.prop").isFile());
			assertEquals("value 1", Configuration.getZalmeRioInitPropValue("zalmerio.test.key"));
			// A key that is not present returns the default passed in.
			assertEquals(3, Configuration.getZalmeRioInitPropValue("zalmerio.test.other", 3));
			conf.removeZalmerioInitPropValue("zalmerio.test.key", true);
			assertNull(Configuration.getZalmeRioInitPropValue("zalmerio.test.key"));
		});
	}

	@Test
	void masterIsTakenOnlyByTheHolderOfTheClusterLock()
	{
		Configuration conf = Configuration.getInstance();
		String lockPath = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/cluster.lock";
		File masterFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/" + Configuration.getMachineNameUid() + Configuration.CLUSTER_FILE_SUFFIX);
		// This lock stands in for another holder of the cluster lock while updateMaster runs.
		ZalmerioFileLock other = new ZalmerioFileLock(lockPath);
		conf.setMaster(false);
		try
		{
			assertTrue(other.createFileLock());
			// While the first lock is held, a second lock on the same file can't be taken.
			assertFalse(new ZalmerioFileLock(lockPath).createFileLock());
			conf.updateMaster();
			assertFalse(conf.isMaster());
			assertFalse(masterFile.exists());
		}
		finally
		{
			other.releaseFileLock();
		}
		// After the lock is released, updateMaster takes the master role and writes a file named
		// after this machine's uid.
		conf.updateMaster();
		assertTrue(conf.isMaster());
		assertTrue(masterFile.exists());
		assertEquals(Configuration.getMachineNameUid(), Configuration.getMasterName());
	}
}
