/*
 * Checks that a demo licence whose signature fails validation stops the first-run actions, which
 * then leave no log and are not running. A second test reads a private flag by reflection to show
 * that getting the site instance starts the first-run manager.
 */
package zalmerio.eye.site;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;

class FirstTimeActionsManagerTest
{
	@Test
	void firstRunActionsAreStoppedByTheLicenceCheck() throws Exception
	{
		File license = new File(TestRoot.init().toFile(), "license/license.lic");
		Configuration.getInstance();
		// A demo licence of 30 days whose signature does not validate.
		Files.writeString(license.toPath(), "Licensor=ZalmeRio\nLicensee=Demo\nDemoDays=30\nSignature=302C0214000102030405060708090A0B0C0D0E0F10111213021400010203040506070809\n");
		try
		{
			ZalmerioLicenseManager manager = ZalmerioLicenseManager.getInstance();
			assertFalse(manager.validate());
			assertTrue(manager.isDemo());

			// The run is made under the failed licence check, and the next two assertions show it
			// did nothing.
			FirstTimeActionsManager.getInstance().run();

			// No first-time actions log is written under the general configuration directory.
			assertFalse(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/firstTimeActions.log").exists());
			assertFalse(FirstTimeActionsManager.getInstance().isRunning());
		}
		finally
		{
			license.delete();
		}
	}

	@Test
	void theStartOfTheSiteStartsTheFirstRunManager() throws Exception
	{
		TestRoot.init();
		SiteManagment.getInstance();
		// The private "started" field is read by reflection, because the test has no other way to
		// see that the site start set it.
		Field started = FirstTimeActionsManager.class.getDeclaredField("started");
		started.setAccessible(true);
		assertTrue((boolean)started.get(FirstTimeActionsManager.getInstance()));
	}
}
