/*
 * Checks licence validation against a licence file under the test root: with no file at all, and
 * with a file whose signature does not match its text.
 */
package zalmerio.eye.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;

class ZalmerioLicenseManagerTest
{
	/**
	 * TestRoot.init runs when the class loads, so the licence path is fixed before any test or
	 * setup method runs.
	 */
	static final File LICENSE = new File(TestRoot.init().toFile(), "license/license.lic");

	@BeforeAll
	static void root()
	{
		Configuration.getInstance();
	}

	@Test
	void noLicenceFileIsInvalid()
	{
		// Deleting the file first makes sure that no licence from an earlier test is present.
		LICENSE.delete();
		assertFalse(ZalmerioLicenseManager.getInstance().validate());
	}

	@Test
	void tamperedLicenceIsRefused() throws Exception
	{
		// a permanent licence whose signature is not the vendor's signature of its text
		Files.writeString(LICENSE.toPath(), "Licensor=ZalmeRio\nLicensee=Acme\nPermanent=true\nMaxLogs=1000\n"
				+ "Signature=302C021419A2B3C4D5E6F708192A3B4C5D6E7F8091A2B3C4021412345678901234567890123456789012345678\n");
		try
		{
			ZalmerioLicenseManager manager = ZalmerioLicenseManager.getInstance();
			// Validation fails, yet the licensee and the permanent flag are still read from the
			// file's fields.
			assertFalse(manager.validate());
			assertEquals("Acme", manager.getLicensee());
			assertTrue(manager.isPermanentLicense());
		}
		finally
		{
			// The file is removed in finally, so later tests do not see this licence.
			LICENSE.delete();
		}
	}
}
