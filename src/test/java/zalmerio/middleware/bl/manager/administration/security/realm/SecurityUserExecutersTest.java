/*
 * These tests run the realm user executers in order: add, add again, update, view, list, delete,
 * then view and update after the delete. The add and delete steps are checked against the
 * users.xml file under the test root. The view and list steps go through a REST resource, so the
 * checks see the HTTP status and the JSON entity. Failures show up as error strings on the
 * executer, not as exceptions.
 */
package zalmerio.middleware.bl.manager.administration.security.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityAddUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityDeleteUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUpdateUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUserListViewExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUserViewExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;
import zalmerio.middleware.common.ZalmeRioRestResource;

class SecurityUserExecutersTest
{
	static final Path USERS = TestRoot.init().resolve("conf/security/users.xml");

	static RealmUserDetailed user(String name, String displayName)
	{
		RealmUserDetailed user = new RealmUserDetailed();
		user.setName(name);
		user.setDisplayName(displayName);
		return user;
	}

	/** The answer of the executer run as the REST resources run it. */
	static Response answer(BEExecuter executer)
	{
		// An anonymous subclass reaches proccessRequest and createRequest, so the executer runs
		// the way a REST call runs it.
		return new ZalmeRioRestResource()
		{
			Response run()
			{
				return proccessRequest(executer, createRequest(null, "users", null));
			}
		}.run();
	}

	@Test
	void addUpdateViewListAndDeleteRealmUsers() throws Exception
	{
		// Configuration is loaded before any executer runs.
		Configuration.getInstance();

		SecurityAddUserExecuter add = new SecurityAddUserExecuter(user("carol", "Carol C"));
		add.execute();
		assertFalse(add.isError());
		assertTrue(Files.readString(USERS).contains("displayName=\"Carol C\""));

		// "Carol" differs from "carol" only in case, yet is refused as an existing user.
		SecurityAddUserExecuter again = new SecurityAddUserExecuter(user("Carol", "Other"));
		again.execute();
		assertEquals("User already exists", again.getError());

		new SecurityUpdateUserExecuter(user("carol", "Carol Changed")).execute();
		Response viewed = answer(new SecurityUserViewExecuter("carol"));
		assertEquals(200, viewed.getStatus());
		// The JSON entity holds the name and the updated displayName next to each other.
		assertTrue(viewed.getEntity().toString().contains("\"name\":\"carol\",\"displayName\":\"Carol Changed\""));
		Response list = answer(new SecurityUserListViewExecuter(true));
		assertEquals(200, list.getStatus());
		assertTrue(list.getEntity().toString().contains("\"name\":\"carol\""));

		// Deleting removes every trace of "carol" from users.xml.
		new SecurityDeleteUserExecuter("carol").execute();
		assertFalse(Files.readString(USERS).contains("carol"));
		SecurityUserViewExecuter view = new SecurityUserViewExecuter("carol");
		// Viewing a deleted user returns null and sets the error "not found" rather than throwing.
		assertNull(view.execute());
		assertEquals("not found", view.getError());
		SecurityUpdateUserExecuter update = new SecurityUpdateUserExecuter(user("carol", "x"));
		update.execute();
		// An update of a missing user reports "User not found", which is worded differently from
		// the view error.
		assertEquals("User not found", update.getError());
	}
}
