/*
 * Drives data sync definitions through the REST executers and DataSyncManager. Saving writes a
 * JSON file under conf/flux/data-sync, and the definition can then be read, have its accounts
 * disabled, and be deleted. Save validates the policy and the accounts, an execution copies files
 * from a started node, and a cron queues runs again after the manager is reinitialized. All tests
 * share one temporary root and the two remote accounts registered in init. Each test uses its own
 * id, from ds1 to ds4, and the later tests delete theirs in finally blocks. Job completion is
 * detected by polling ZalmeRioJobsManager.
 */
package zalmerio.flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.DeleteDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.EnableDisableDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.GetDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.SaveDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.SchedulerHelper;
import zalmerio.flux.model.Checksum;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.ExecuteDataSyncExecuter;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SourceDirectory;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.ExecutionType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

class DataSyncManagementTest
{
	/**
	 * Set once in init and shared by every test, both for the configuration files and for the copy
	 * directories.
	 */
	static Path root;

	@BeforeAll
	static void init()
	{
		root = TestRoot.init();
		// Registers the two remote accounts whose ids the data syncs below use as source and
		// destination.
		for(String id : List.of("dsSource", "dsDestination"))
		{
			RemoteXplgAccount account = new RemoteXplgAccount();
			account.setId(id);
			account.setAccountName(id);
			AddressBook.getInstance().addAccount(account);
		}
	}

	/**
	 * Gives each executer a UserContext built from null before executing it. The method returns
	 * whatever execute yields.
	 */
	static Object run(BEExecuter executer) throws Exception
	{
		executer.setUserContext(new UserContext(null));
		return executer.execute();
	}

	/**
	 * Builds the data sync ds1 with dsSource as its only source account and the given account as
	 * its only destination. Passing "dsSource" as the destination makes one account both source
	 * and destination. The Quartz cron "0 0 * * * ? *" fires at second 0 of minute 0 of every
	 * hour.
	 */
	static DataSync dataSync(String policy, String destination)
	{
		return DataSync.builder().id("ds1").name("copy logs").dataSyncPolicyId(policy).destinationDirectory(root.resolve("copy").toString())
				.cron("0 0 * * * ? *").checksum(Checksum.builder().algorithm(Checksum.Algorithm.MD5).build())
				.sourceAccounts(Set.of(SyncAccount.builder().accountId("dsSource").build()))
				.destinationAccounts(Set.of(SyncAccount.builder().accountId(destination).build())).build();
	}

	@Test
	void savesGetsDisablesAndDeletesADataSync() throws Exception
	{
		run(new SaveDataSyncExecuter(dataSync("default", "dsDestination")));
		// Saving persists the definition as <id>.json under conf/flux/data-sync.
		assertTrue(Files.exists(root.resolve("conf/flux/data-sync/ds1.json")));
		assertEquals("copy logs", ((DataSync)run(new GetDataSyncExecuter("ds1"))).getName());
		// While a saved sync refers to dsSource, the address book refuses to remove that account.
		assertThrows(IllegalArgumentException.class, () -> AddressBook.getInstance().removeAccount("dsSource"));

		// Disabling by the bare id turns off both the source account entry and the destination
		// account entry, as the next two checks show.
		run(new EnableDisableDataSyncExecuter(false, MultipleIdsInput.of("ds1")));
		DataSync disabled = DataSyncManager.getInstance().get("ds1");
		assertFalse(disabled.getSourceAccounts().iterator().next().isEnabled());
		assertFalse(disabled.getDestinationAccounts().iterator().next().isEnabled());

		// Delete returns true. A later get then yields null and marks its executer as errored
		// instead of throwing.
		assertEquals(true, run(new DeleteDataSyncExecuter(MultipleIdsInput.of("ds1"))));
		GetDataSyncExecuter get = new GetDataSyncExecuter("ds1");
		assertNull(run(get));
		assertTrue(get.isError());
	}

	@Test
	void refusesAnUnknownPolicyAndAnAccountThatIsSourceAndDestination()
	{
		// An unknown policy is refused, and so is an account used as both source and destination.
		// Because neither save stores anything, ds1 is absent afterwards.
		assertThrows(MiddlewareException.class, () -> run(new SaveDataSyncExecuter(dataSync("noSuchPolicy", "dsDestination"))));
		assertThrows(MiddlewareException.class, () -> run(new SaveDataSyncExecuter(dataSync("default", "dsSource"))));
		assertNull(DataSyncManager.getInstance().get("ds1"));
	}

	@Test
	void executeCopiesTheSourceDirectoriesOfTheSourceNodeIntoTheDestination() throws Exception
	{
		// Starts a node that answers for the dsSource account with the given credentials; the run
		// reads the source files through it.
		Server server = TestRoot.startNode("dsSource", "dsSource", "flux", "fluxpw");
		try
		{
			// The destination directory is created up front; the ds3 test shows that a run against
			// a missing directory fails.
			Files.createDirectories(root.resolve("copy"));
			Path src = Files.createDirectories(root.resolve("source/logs"));
			// The file holds 50 lines of 12 characters each, 600 bytes in all, and the copy must
			// match it exactly.
			Files.writeString(src.resolve("app.log"), "synced line\n".repeat(50));
			DataSync dataSync = dataSync("default", "dsDestination");
			dataSync.setId("ds2");
			// The cron is cleared, so this run is started by the explicit execute call below.
			dataSync.setCron(null);
			dataSync.getSourceDirectories().add(SourceDirectory.builder().rootDirectory(src.toString()).markCompletedTime(0).build());
			run(new SaveDataSyncExecuter(dataSync));

			// With one source account and one destination account, exactly one job is queued; the
			// list holds that job's name.
			List<?> jobs = (List<?>)run(new ExecuteDataSyncExecuter(MultipleIdsInput.of("ds2"), ExecutionType.SCHEDULED));
			assertEquals(1, jobs.size());
			waitForJobs();
			try(var files = Files.walk(root.resolve("copy")))
			{
				// The copy is searched for anywhere under the copy directory, so the test does not
				// depend on the subfolder layout the run creates.
				Path copy = files.filter(p -> p.getFileName().toString().equals("app.log")).findFirst().orElseThrow();
				assertEquals("synced line\n".repeat(50), Files.readString(copy));
			}
		}
		finally
		{
			// The node is stopped and ds2 is deleted even when an assertion fails.
			server.stop();
			run(new DeleteDataSyncExecuter(MultipleIdsInput.of("ds2")));
		}
	}

	/**
	 * Polls every 20 ms for up to 20 s until every job known to the jobs manager is done. On
	 * timeout it returns silently and leaves the following assertions to fail. If the manager
	 * holds no jobs at all, allMatch is true and the method returns at once.
	 */
	static void waitForJobs() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end && !ZalmeRioJobsManager.getInstance().getJobs().stream().allMatch(ZalmeRioQueueJob::isDone))
			Thread.sleep(20);
	}

	@Test
	void aRunWithoutItsDestinationDirectoryFailsAndDisabledAccountsDoNotRun() throws Exception
	{
		DataSync dataSync = dataSync("default", "dsDestination");
		dataSync.setId("ds3");
		dataSync.setCron(null);
		dataSync.setDestinationDirectory(root.resolve("missing").toString());
		run(new SaveDataSyncExecuter(dataSync));
		try
		{
			// The "id@account" form limits the execution to one account of the sync. The name in
			// jobs.get(0) is then matched against getJobName to find the job's state.
			List<?> jobs = (List<?>)run(new ExecuteDataSyncExecuter(MultipleIdsInput.of("ds3@dsSource"), ExecutionType.SCHEDULED));
			waitForJobs();
			assertEquals(ZalmeRioQueueJob.State.FAILED, ZalmeRioJobsManager.getInstance().getJobs().stream()
					.filter(job -> job.getJobName().equals(jobs.get(0))).findFirst().orElseThrow().getState());

			// With only the destination account disabled, executing for dsSource queues no job.
			run(new EnableDisableDataSyncExecuter(false, MultipleIdsInput.of("ds3@dsDestination")));
			assertEquals(List.of(), run(new ExecuteDataSyncExecuter(MultipleIdsInput.of("ds3@dsSource"), ExecutionType.SCHEDULED)));
			// Disabling the whole sync by its bare id also leaves its execution with no jobs.
			run(new EnableDisableDataSyncExecuter(false, MultipleIdsInput.of("ds3")));
			assertEquals(List.of(), run(new ExecuteDataSyncExecuter(MultipleIdsInput.of("ds3"), ExecutionType.SCHEDULED)));
		}
		finally
		{
			run(new DeleteDataSyncExecuter(MultipleIdsInput.of("ds3")));
		}
	}

	@Test
	void theCronOfASavedDataSyncQueuesItsRunsAlsoAfterARestart() throws Exception
	{
		DataSync dataSync = dataSync("default", "dsDestination");
		dataSync.setId("ds4");
		// This Quartz cron fires every second, so runs appear quickly.
		dataSync.setCron("0/1 * * * * ? *");
		dataSync.setDestinationDirectory(root.resolve("missing").toString());
		run(new SaveDataSyncExecuter(dataSync));
		try
		{
			// A start time of 0 accepts any queued run of the job key.
			assertTrue(queued("datasync_ds4", 0));
			// the restart: the scheduler holds none of the last run's jobs, and the store is loaded again
			SchedulerHelper.remove("ds4");
			// The wait lets runs left over from before the restart age past the restart timestamp,
			// so only a run queued after init satisfies the second check.
			Thread.sleep(1500);
			long restart = System.currentTimeMillis();
			DataSyncManager.getInstance().init();
			assertTrue(queued("datasync_ds4", restart));
		}
		finally
		{
			run(new DeleteDataSyncExecuter(MultipleIdsInput.of("ds4")));
		}
	}

	/** Waits (at most 5 s) for a run of the job key queued since the given time. */
	static boolean queued(String key, long since) throws InterruptedException
	{
		// Each pass checks the jobs and then sleeps 20 ms. A job counts only if its key matches
		// and its createdTime is at or after since.
		for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
			if(ZalmeRioJobsManager.getInstance().getJobs().stream().anyMatch(job -> key.equals(job.getDetails().getJobKey()) && job.getCreatedTime() >= since))
				return true;
		return false;
	}
}
