/*
 * Tests the database realm against an in-memory H2 database built from the shipped schema script.
 * A user and a group added through one realm are expected to be visible to the realm that the
 * security manager builds from a SecurityConfig naming the same account. They are also visible to
 * a realm with the memory cache turned off. After update, the first of those realms no longer
 * finds a removed user.
 */
package zalmerio.eye.jaas.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.XMLUtil;

class ZalmerioDBRealmTest
{
	/**
	 * A named in-memory H2 database exists only while a connection to it is open, which is why
	 * keepAlive stays open from setup to teardown.
	 */
	static final String URL = "jdbc:h2:mem:zalmerioRealm";
	/**
	 * Backslashes become forward slashes, so the path can sit inside the RUNSCRIPT string literal
	 * on any platform.
	 */
	static final String SCHEMA = TestRoot.init().resolve("conf/sql/zalmerioRealm.sql").toString().replace('\\', '/');

	Connection keepAlive;

	@BeforeEach
	void schema() throws Exception
	{
		keepAlive = DriverManager.getConnection(URL, "sa", "");
		keepAlive.createStatement().execute("RUNSCRIPT FROM '" + SCHEMA + "'");
	}

	@AfterEach
	void drop() throws Exception
	{
		// Dropping every object lets the next test's RUNSCRIPT start from an empty database.
		keepAlive.createStatement().execute("DROP ALL OBJECTS");
		keepAlive.close();
	}

	static ZalmerioDBRealm realm() throws Exception
	{
		DBAccount account = new DBAccount();
		account.setUrl(URL);
		account.setUser("sa");
		account.setPassword("");
		ZalmerioDBRealm realm = new ZalmerioDBRealm(account);
		realm.load();
		return realm;
	}

	@Test
	void usersAddedToTheDatabaseAuthenticateInOtherRealms() throws Exception
	{
		ZalmerioDBRealm realm = realm();
		ZalmerioGroup ops = new ZalmerioGroup("Ops", "Operations");
		realm.addGroup(ops);
		ZalmerioUser bob = new ZalmerioUser("Bob", "Bob B");
		bob.addAssociatedGroup(ops);
		realm.addUser(bob, "pw");

		// the realm a SecurityConfig with a database account names
		ZalmerioSecurityManager securityManager = new ZalmerioSecurityManager();
		securityManager.setConfiguration(XMLUtil.parseString("<SecurityConfig><Realm><Account classKey=\"zalmerio.eye.media.db.DBAccount\" url=\""
				+ URL + "\" user=\"sa\" password=\"\"/></Realm></SecurityConfig>"));
		ZalmerioDBRealm other = (ZalmerioDBRealm)securityManager.getZalmerioRealm();
		// The name matches without regard to case, but the password must match exactly.
		assertTrue(other.authenticate("bob", "pw"));
		assertFalse(other.authenticate("bob", "PW"));
		assertEquals("Bob B", other.getUser("bob").getDisplayName());
		assertEquals("Operations", other.getUser("bob").getAssociatedGroups().iterator().next().getDisplayName());

		ZalmerioDBRealm direct = new ZalmerioDBRealm(realm.dbAccount);
		// This realm is built on the same account with the memory cache off and never calls load,
		// yet it is expected to authenticate Bob and find him.
		direct.setUseCacheMemory(false);
		assertTrue(direct.authenticate("bob", "pw"));
		assertEquals("Bob B", direct.getUser("Bob").getDisplayName());

		realm.removeUser("Bob");
		// update refreshes the other realm from the database before the removal is checked.
		other.update();
		assertNull(other.getUser("bob"));
		assertFalse(other.authenticate("bob", "pw"));
	}
}
