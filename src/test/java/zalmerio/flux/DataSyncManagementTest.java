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
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.DeleteDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.EnableDisableDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.GetDataSyncExecuter;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.SaveDataSyncExecuter;
import zalmerio.flux.model.Checksum;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

class DataSyncManagementTest
{
	static Path root;

	@BeforeAll
	static void init()
	{
		root = TestRoot.init();
		for(String id : List.of("dsSource", "dsDestination"))
		{
			RemoteXplgAccount account = new RemoteXplgAccount();
			account.setId(id);
			account.setAccountName(id);
			AddressBook.getInstance().addAccount(account);
		}
	}

	static Object run(BEExecuter executer) throws Exception
	{
		executer.setUserContext(new UserContext(null));
		return executer.execute();
	}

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
		assertTrue(Files.exists(root.resolve("conf/flux/data-sync/ds1.json")));
		assertEquals("copy logs", ((DataSync)run(new GetDataSyncExecuter("ds1"))).getName());
		assertThrows(IllegalArgumentException.class, () -> AddressBook.getInstance().removeAccount("dsSource"));

		run(new EnableDisableDataSyncExecuter(false, MultipleIdsInput.of("ds1")));
		DataSync disabled = DataSyncManager.getInstance().get("ds1");
		assertFalse(disabled.getSourceAccounts().iterator().next().isEnabled());
		assertFalse(disabled.getDestinationAccounts().iterator().next().isEnabled());

		assertEquals(true, run(new DeleteDataSyncExecuter(MultipleIdsInput.of("ds1"))));
		GetDataSyncExecuter get = new GetDataSyncExecuter("ds1");
		assertNull(run(get));
		assertTrue(get.isError());
	}

	@Test
	void refusesAnUnknownPolicyAndAnAccountThatIsSourceAndDestination()
	{
		assertThrows(MiddlewareException.class, () -> run(new SaveDataSyncExecuter(dataSync("noSuchPolicy", "dsDestination"))));
		assertThrows(MiddlewareException.class, () -> run(new SaveDataSyncExecuter(dataSync("default", "dsSource"))));
		assertNull(DataSyncManager.getInstance().get("ds1"));
	}
}
