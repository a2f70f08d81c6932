/*
 * Every test shares the root set up once in @BeforeAll, the AddressBook singleton and its saved
 * addressBook.xml. For that reason each test uses its own account names and ids and removes what
 * it added. The h2 helper builds an enabled database account on an in-memory H2 URL, so
 * verification can open a real JDBC connection without a server. The two assertDoesNotThrow
 * helpers turn checked exceptions into AssertionError so their results can be used directly inside
 * assertions.
 */
package zalmerio.middleware.bl.manager.administration.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.telemetry.listener.hadnler.GeneralListenerRecordHandlerExtractionOTLP;
import zalmerio.eye.util.XMLUtil;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountEnableBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DatabaseAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DueFieldWrapper;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.GoogleAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.S3Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPVersion;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SshAccount;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;

/** Accounts saved, listed, disabled, verified and removed through AccountsHandler in a temporary root. */
class AccountsHandlerTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	/**
	 * The account uses dbType "other" with the H2 driver class and the user sa; the URL is passed
	 * in so each test gets its own database.
	 */
	private static DatabaseAccount h2(String name, String url)
	{
		DatabaseAccount account = new DatabaseAccount();
		account.setName(name);
		account.setType("db");
		account.setDbType("other");
		account.setDriverName("org.h2.Driver");
		account.setConnectionString(url);
		account.setUsername("sa");
		account.setPassword("");
		account.setEnabled("enabled");
		return account;
	}

	@Test
	void savesListsGetsDisablesAndRemovesAccounts() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		S3Account s3 = new S3Account();
		s3.setName("handler s3 logs");
		s3.setType("s3");
		s3.setAccessKey("access");
		s3.setSecretKey("secret");
		// The id is assigned when the account is saved, not by the caller.
		Account saved = handler.saveAccount(null, s3, true);
		assertNotNull(saved.getId());
		Account db = handler.saveAccount(null, h2("handler h2", "jdbc:h2:mem:handler"), true);
		// Saving writes the account into conf/general/addressBook.xml under the root.
		assertTrue(Files.readString(Path.of(Configuration.ZALMERIO_ROOT_PATH, "conf/general/addressBook.xml")).contains("handler s3 logs"));

		List<Account> s3Accounts = handler.listAccounts(null, "s3", true, false);
		// The list is filtered by id because accounts from other tests may also be present.
		assertEquals(1, s3Accounts.stream().filter(a -> a.getId().equals(saved.getId())).count());
		S3Account listed = (S3Account) handler.getAccount(null, saved.getId(), true);
		assertEquals("access", listed.getAccessKey());
		assertEquals(AccountStatus.ENABLE, listed.getStatus());
		DatabaseAccount dbListed = (DatabaseAccount) handler.getAccountByName("handler h2", true);
		assertEquals("jdbc:h2:mem:handler", dbListed.getConnectionString());
		// Listing by type "db" must not return the S3 account.
		assertFalse(handler.listAccounts(null, "db", true, false).stream().anyMatch(a -> a.getId().equals(saved.getId())));

		// One executer call disables both accounts; any failure is reported through the result's
		// error messages.
		AccountEnableBEExecuter disable = new AccountEnableBEExecuter();
		EnableAccountDetails details = new EnableAccountDetails();
		details.setIds(List.of(saved.getId(), db.getId()));
		details.setEnabled(false);
		disable.setEnableAccountDetails(details);
		GenericResult result = (GenericResult) disable.execute();
		assertTrue(result.isSuccess(), result.getErrorMessages().toString());
		assertEquals(AccountStatus.DISABLE, handler.getAccount(null, saved.getId(), false).getStatus());
		assertEquals(AccountStatus.DISABLE, handler.getAccount(null, db.getId(), false).getStatus());

		// Removal returns true, and a later get for that id returns null.
		assertTrue(handler.removeAccount(null, saved.getId()));
		assertNull(handler.getAccount(null, saved.getId(), true));
		assertTrue(handler.removeAccount(null, db.getId()));
	}

	@Test
	void addedAccountsLoadAgainAfterARestart() throws Exception
	{
		RemoteXplgAccount remote = new RemoteXplgAccount();
		remote.setId("restartRemote");
		remote.setAccountName("restart remote");
		remote.setHttpPort("30404");
		AddressBook.getInstance().addAccount(remote);
		HttpListenerAccount listener = new HttpListenerAccount();
		listener.setId("restartListener");
		listener.setAccountName("restart listener");
		listener.setPort(30405);
		listener.setToken("restartToken");
		GeneralListenerRecordHandlerExtractionOTLP otlp = new GeneralListenerRecordHandlerExtractionOTLP();
		otlp.setMetricTypePath("otlpTypes.properties");
		listener.getRecordHandlers().add(otlp);
		AddressBook.getInstance().addAccount(listener);
		AccountsHandler handler = new AccountsHandler();
		Account db = handler.saveAccount(null, h2("restart h2", "jdbc:h2:mem:restart"), true);

		// The empty anonymous body creates a second AddressBook beside the singleton; the checks
		// expect it to read back every account from the saved file.
		AddressBook restarted = new AddressBook()
		{
		};
		assertEquals("30404", ((RemoteXplgAccount) restarted.getAccountById("restartRemote")).getHttpPort());
		HttpListenerAccount listenerBack = (HttpListenerAccount) restarted.getAccountById("restartListener");
		assertEquals(30405, listenerBack.getPort());
		assertEquals("restartToken", listenerBack.getToken());
		// The OTLP record handler and its metric type path are also expected to survive the
		// reload.
		assertEquals("otlpTypes.properties", ((GeneralListenerRecordHandlerExtractionOTLP) listenerBack.getRecordHandlers().get(0)).getMetricTypePath());
		assertEquals("jdbc:h2:mem:restart", ((DBAccount) restarted.getAccountById(db.getId())).getUrl());
		for(String id : List.of("restartRemote", "restartListener", db.getId()))
			handler.removeAccount(null, id);
	}

	@Test
	void refusesAnAccountOverTheLicenceLimitAndFindsNamesTaken() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		SshAccount ssh = new SshAccount();
		ssh.setName("handler ssh");
		ssh.setType("ssh");
		ssh.setNetaddress("127.0.0.1");
		ssh.setPort(22);
		ssh.setUsername("user");
		ssh.setPassword("pw");
		ssh.setAccountPolicyType("default");
		ssh.setEnabled("enabled");
		// no licence here: it allows no data source with a host, and the refusal is told
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> handler.saveAccount(null, ssh, true));
		assertTrue(refused.getMessage().contains("licence"), refused.getMessage());
		// The refused account is not stored under its name.
		assertNull(handler.getAccountByName("handler ssh", false));

		// A custom policy with a pool timeout of -5 minutes and 9 sessions per connection is
		// rejected with a message naming the range between 2 and 7.
		ssh.setAccountPolicyType("custom");
		ssh.setSshPoolTimeoutInterval(new DueFieldWrapper(-5L, "min"));
		ssh.setSshSessionTimeoutInterval(new DueFieldWrapper(null, "min"));
		ssh.setSshPooledSessionTimeoutInterval(new DueFieldWrapper(null, "min"));
		ssh.setSshAgentForwardTimeout(new DueFieldWrapper(30L, "sec"));
		ssh.setSshMaxSessionsPerConnection(9);
		Exception invalid = assertThrows(Exception.class, () -> handler.saveAccount(null, ssh, true));
		assertTrue(invalid.getMessage().contains("between 2 and 7"), invalid.getMessage());

		Account db = handler.saveAccount(null, h2("handler twice", "jdbc:h2:mem:twice"), true);
		// The name check looks only at names: the same name with a different URL counts as taken.
		assertTrue(handler.checkIfAccountsHaveTheSameName(h2("handler twice", "jdbc:h2:mem:other"), handler));
		assertFalse(handler.checkIfAccountsHaveTheSameName(h2("handler once", "jdbc:h2:mem:other"), handler));
		handler.removeAccount(null, db.getId());
	}

	@Test
	void keepsTheSshPolicyAndTheSnmpVersionThroughTheCoreAccount() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		SshAccount ssh = new SshAccount();
		ssh.setName("policy ssh");
		ssh.setNetaddress("127.0.0.1");
		ssh.setAccountPolicyType("custom");
		ssh.setSshPoolTimeoutInterval(new DueFieldWrapper(2L, "hours"));
		ssh.setSshSessionTimeoutInterval(new DueFieldWrapper(null, "min"));
		ssh.setSshPooledSessionTimeoutInterval(new DueFieldWrapper(null, "min"));
		ssh.setSshAgentForwardTimeout(new DueFieldWrapper(30L, "sec"));
		ssh.setSshMaxSessionsPerConnection(3);
		// The custom pool timeout is converted to milliseconds, 2 × 3600 × 1000 = 7,200,000 for 2
		// hours, and the unit "hours" is kept beside it.
		TelnetAccountPolicy policy = (TelnetAccountPolicy) handler.getCoreAccount(null, ssh).getAccountPolicy();
		assertEquals(2 * 3600 * 1000L, policy.getPoolTimeoutInterval());
		assertEquals("hours", policy.getPoolTimeoutIntervalValueType());

		SNMPAccount snmp = new SNMPAccount();
		snmp.setName("snmp agent");
		snmp.setHost("127.0.0.1");
		snmp.setPort(161);
		snmp.setVersion("VERSION_2");
		// Converting to the core account and back keeps the SNMP version as VERSION_2.
		SNMPAccount back = (SNMPAccount) handler.convertModel(handler.getCoreAccount(null, snmp), true);
		assertEquals(SNMPVersion.VERSION_2, back.getVersion());
	}

	@Test
	void verifiesADatabaseAccountOverJdbc()
	{
		AccountsHandler handler = new AccountsHandler();
		assertTrue(assertDoesNotThrowVerify(handler, h2("verify h2", "jdbc:h2:mem:verify")));
		// JDBC's DriverManager reports "No suitable driver" when no registered driver accepts the
		// URL's scheme.
		Exception bad = assertThrows(Exception.class, () -> handler.verifyAccount(null, h2("verify bad", "jdbc:nosuchdb:whatever"), false));
		assertTrue(bad.getMessage().contains("No suitable driver"), bad.getMessage());

		GoogleAccount gae = new GoogleAccount();
		gae.setName("verify gae");
		Exception noMedia = assertThrows(Exception.class, () -> handler.verifyAccount(null, gae, false));
		// Verifying a Google account fails with a fixed message.
		assertEquals("The program holds no media for GAE accounts", noMedia.getMessage());
	}

	@Test
	void verifiesARemoteAccountThroughItsNode() throws Exception
	{
		// saving a remote account is behind the licence gate: it begins in the address book, as saved
		AddressBook.getInstance().setConfiguration(XMLUtil.parseString("<AddressBook><Account classKey='zalmerio.eye.media.remote.RemoteXplgAccount'"
				+ " id='verifyremote' name='verify remote' hostName='127.0.0.1' httpPort='1'/></AddressBook>"));
		AccountsHandler handler = new AccountsHandler();
		// The account is read back through the handler, so verification receives it as a model.
		Account saved = handler.getAccount(null, "verifyremote", true);
		// A node is started that answers for this account with the credentials verifier and
		// verifierpw.
		Server node = TestRoot.startNode("verifyremote", "verify remote", "verifier", "verifierpw");
		try
		{
			assertTrue(handler.verifyAccount(null, saved, false));
			Path cloud = Path.of(Configuration.ZALMERIO_ROOT_PATH, "conf/general/cloud.xml");
			// After the password in cloud.xml is changed, the test expects the next verification
			// to fail with a login error.
			Files.writeString(cloud, Files.readString(cloud).replace("\"verifierpw\"", "\"wrong\""));
			Exception refused = assertThrows(Exception.class, () -> handler.verifyAccount(null, saved, false));
			assertTrue(refused.getMessage().contains("Login failed"), refused.getMessage());
		}
		finally
		{
			// The node is stopped and the account removed even when an assertion fails.
			node.stop();
			handler.removeAccount(null, "verifyremote");
		}
	}

	private static boolean assertDoesNotThrowVerify(AccountsHandler handler, DatabaseAccount account)
	{
		try
		{
			return handler.verifyAccount(null, account, false);
		}
		catch(Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	void listsTheAccountTypesAndTheirAddActions()
	{
		AccountsHandler handler = new AccountsHandler();
		// Maps each account type id to its display name.
		assertEquals("AWS S3 Bucket", handler.getAccountIdToName().get("s3"));
		assertTrue(handler.getGeneralAccountsActions().stream().anyMatch(a -> "db".equals(a.getSourceType()) && "Database".equals(a.getDisplayName())));
		// No add action is offered for the "external" type.
		assertFalse(handler.getGeneralAccountsActions().stream().anyMatch(a -> "external".equals(a.getSourceType())));
		// Asking for the "ssh" type yields an SshAccount model.
		assertInstanceOf(SshAccount.class, assertDoesNotThrowType(handler, "ssh"));
	}

	private static Account assertDoesNotThrowType(AccountsHandler handler, String type)
	{
		try
		{
			return handler.getAccountByType(type);
		}
		catch(Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
