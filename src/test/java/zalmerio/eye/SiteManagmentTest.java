/*
 * Starts the site manager on the test root and checks what the start brings up while no licence is
 * valid: the two named non-daemon threads, a "site management is up" line in the root's log, and
 * the data sync store directory. Lookups of a log by id or by its configuration file then give
 * null.
 */
package zalmerio.eye;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.flux.DataSyncManager;

class SiteManagmentTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void startsOnTheShippedRootAndStaysUpWithoutLicence() throws Exception
	{
		SiteManagment site = SiteManagment.getInstance();
		assertNotNull(site);
		// Only live non-daemon threads are collected, so the two named tasks must run on such
		// threads.
		Set<String> running = Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && !t.isDaemon()).map(Thread::getName)
				.collect(Collectors.toSet());
		assertTrue(running.contains("ZalmeRioMemoryTask"), running.toString());
		assertTrue(running.contains("ZalmeRioSystemActivityDumper"), running.toString());
		// The start writes its message to log/zalmerio.log under the root path.
		assertTrue(Files.readString(Path.of(Configuration.ZALMERIO_ROOT_PATH, "log/zalmerio.log")).contains("site management is up"));
		// the data syncs are loaded (their crons scheduled) by the start: it makes their store
		assertTrue(Files.isDirectory(Path.of(Configuration.ZALMERIO_ROOT_PATH, DataSyncManager.DATA_SYNC_PATH)));

		assertFalse(site.getZalmerioManagment().isLicenseValid());
		assertNull(site.getLogBrowserManager("anyLog", false));
		// Without a licence even the configuration file of a log is not handed out.
		assertNull(site.getLogBrowserConfigFile("anyLog"));
	}
}
