package zalmerio.middleware.bl.manager.administration.security.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.config.Configuration;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityAddUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityDeleteUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUpdateUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUserListViewExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUserViewExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;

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

	@Test
	void addUpdateViewListAndDeleteRealmUsers() throws Exception
	{
		Configuration.getInstance();

		SecurityAddUserExecuter add = new SecurityAddUserExecuter(user("carol", "Carol C"));
		add.execute();
		assertFalse(add.isError());
		assertTrue(Files.readString(USERS).contains("displayName=\"Carol C\""));

		SecurityAddUserExecuter again = new SecurityAddUserExecuter(user("Carol", "Other"));
		again.execute();
		assertEquals("User already exists", again.getError());

		new SecurityUpdateUserExecuter(user("carol", "Carol Changed")).execute();
		RealmUserDetailed viewed = (RealmUserDetailed)new SecurityUserViewExecuter("carol").execute();
		assertEquals("Carol Changed", viewed.getDisplayName());
		List<?> list = (List<?>)new SecurityUserListViewExecuter(false).execute();
		assertTrue(list.stream().anyMatch(u -> ((RealmUserDetailed)u).getName().equals("carol")));

		new SecurityDeleteUserExecuter("carol").execute();
		assertFalse(Files.readString(USERS).contains("carol"));
		SecurityUserViewExecuter view = new SecurityUserViewExecuter("carol");
		assertNull(view.execute());
		assertEquals("not found", view.getError());
		SecurityUpdateUserExecuter update = new SecurityUpdateUserExecuter(user("carol", "x"));
		update.execute();
		assertEquals("User not found", update.getError());
	}
}
