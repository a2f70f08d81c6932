/*
 * Tests the in-memory realm that is loaded from three XML repository files (users, groups and
 * policies) in a temporary directory. It covers login through the validator, user lookup without
 * regard to case, the links to groups and policies, the writing of added and removed users, and a
 * second realm over the same files noticing the change. It also covers the per-user cap on web
 * sessions. Web requests are dynamic proxies of the servlet interfaces, so no container is needed.
 * The cap is a static field of ZalmerioSessionsManager, so each test that sets it puts it back to
 * 0 in finally.
 */
package zalmerio.eye.jaas.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.ZalmerioSessionsManager;

class ZalmerioMemoryRealmTest
{
	/**
	 * Package prefix for the classKey attributes, which name the entity class each repository
	 * element is built as.
	 */
	static final String ENTITIES = "zalmerio.eye.entities.";

	@TempDir
	Path dir;
	File users, groups, policies;

	/**
	 * Runs before every test, so each test starts from fresh files in its own TempDir. Alice
	 * belongs to Ops and has the Viewer policy, and root administers Ops.
	 */
	@BeforeEach
	void realmFiles() throws Exception
	{
		users = write("users.xml", "<User classKey=\"" + ENTITIES + "ZalmerioUser\" name=\"Alice\" displayName=\"Alice A\" password=\"secret\" policy=\"Viewer\">"
				+ "<AssociatedGroup name=\"Ops\"/></User>"
				+ "<User classKey=\"" + ENTITIES + "ZalmerioUser\" name=\"root\" password=\"toor\"><AdministeredGroup name=\"Ops\"/></User>");
		groups = write("groups.xml", "<Group classKey=\"" + ENTITIES + "ZalmerioGroup\" name=\"All\"/>"
				+ "<Group classKey=\"" + ENTITIES + "ZalmerioGroup\" name=\"Ops\" displayName=\"Operations\"/>");
		policies = write("policies.xml", "<Policy classKey=\"" + ENTITIES + "ZalmerioPolicy\" name=\"Viewer\"><Permission action=\"view\"/></Policy>");
	}

	File write(String name, String content) throws Exception
	{
		// Wraps the entries in a Repository root element, so callers pass only the entries
		// themselves.
		return Files.writeString(dir.resolve(name), "<Repository version=\"1.0\">" + content + "</Repository>").toFile();
	}

	ZalmerioMemoryRealm load() throws Exception
	{
		ZalmerioMemoryRealm realm = new ZalmerioMemoryRealm(users, groups, policies);
		realm.load();
		return realm;
	}

	/**
	 * Returns true only when validate succeeds and the validator then reports itself valid. The
	 * handler carries the name, the password and an optional request, and it records why a login
	 * was refused.
	 */
	static boolean login(ZalmerioRealm realm, WebCallbackHandler handler)
	{
		Validator validator = realm.createValidator();
		return validator.validate(handler) && validator.isValid();
	}

	@Test
	void authenticatesUserOfTheRealmFiles() throws Exception
	{
		ZalmerioMemoryRealm realm = load();

		// The user name matches without regard to case ("alice" and "ALICE" both find Alice), but
		// the password must match exactly. So "Secret" fails and sets the wrong-user-or-password
		// flag.
		assertTrue(login(realm, new WebCallbackHandler(null, "alice", "secret")));
		WebCallbackHandler wrong = new WebCallbackHandler(null, "alice", "Secret");
		assertFalse(login(realm, wrong));
		assertTrue(wrong.isWrongUserOrPassword());

		ZalmerioUser alice = realm.getUser("ALICE");
		assertEquals("Alice A", alice.getDisplayName());
		assertTrue(alice.getPolicy().isActionFound("view"));
		assertEquals("Operations", alice.getAssociatedGroups().iterator().next().getDisplayName());
		assertTrue(realm.getGroup("Ops").getMembers().contains(alice));
	}

	@Test
	void loginWithoutUserOrPasswordIsRefused() throws Exception
	{
		ZalmerioMemoryRealm realm = load();
		assertFalse(login(realm, new WebCallbackHandler(null, "alice", null)));
		assertFalse(login(realm, new WebCallbackHandler(null, "nobody", "secret")));
		// A null handler is refused rather than throwing.
		assertFalse(realm.createValidator().validate(null));
	}

	@Test
	void addedAndRemovedUsersAreWrittenAndOtherRealmsNoticeTheChange() throws Exception
	{
		// The other realm loads before any change, and isRealmChanged(true) reports false right
		// after that load.
		ZalmerioMemoryRealm other = load();
		assertFalse(other.isRealmChanged(true));
		ZalmerioMemoryRealm realm = load();

		Thread.sleep(20);
		realm.addUser(new ZalmerioUser("Bob", "Bob B"), "pw");
		assertTrue(Files.readString(users.toPath()).contains("name=\"Bob\""));
		// Once the other realm has seen the change, its lookups and logins follow the rewritten
		// file, and what it had before, such as Alice and the Ops group, is still there.
		assertTrue(other.isRealmChanged(true));
		assertTrue(login(other, new WebCallbackHandler(null, "bob", "pw")));
		assertEquals("Alice A", other.getUser("alice").getDisplayName());
		assertNotNull(other.getGroup("Ops"));

		Thread.sleep(20);
		realm.removeUser("bob");
		assertFalse(Files.readString(users.toPath()).contains("name=\"Bob\""));
		assertTrue(other.isRealmChanged(true));
		assertNull(other.getUser("bob"));
		assertFalse(login(other, new WebCallbackHandler(null, "bob", "pw")));
	}

	/** a web request from loopback in the session of this id */
	static HttpServletRequest request(String sessionId)
	{
		// Every session method except getId returns null.
		HttpSession session = (HttpSession)Proxy.newProxyInstance(ZalmerioMemoryRealmTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> method.getName().equals("getId") ? sessionId : null);
		return (HttpServletRequest)Proxy.newProxyInstance(ZalmerioMemoryRealmTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getSession") ? session : "127.0.0.1");
	}

	@Test
	void webLoginsBeyondTheSessionCapAreRefusedExceptForAdmins() throws Exception
	{
		ZalmerioMemoryRealm realm = load();
		// A cap of one session per user. A second login in session cap-1 reuses that session and
		// passes. A login in the new session cap-2 is refused and sets the exceeded flag. Root,
		// who administers Ops, still logs in.
		ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS = 1;
		try
		{
			assertTrue(login(realm, new WebCallbackHandler(request("cap-1"), "alice", "secret")));
			assertTrue(login(realm, new WebCallbackHandler(request("cap-1"), "alice", "secret")));
			WebCallbackHandler second = new WebCallbackHandler(request("cap-2"), "alice", "secret");
			assertFalse(login(realm, second));
			assertTrue(second.isMaxUserSessionsExceeded());
			assertTrue(login(realm, new WebCallbackHandler(request("cap-3"), "root", "toor")));
		}
		finally
		{
			// Putting the static cap back keeps this value from leaking into other tests.
			ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS = 0;
		}
	}

	/** a web request from loopback in a session of this id that keeps its attributes and, when invalidated, unbinds them as a container does */
	static HttpServletRequest containerRequest(String sessionId)
	{
		// Holds the attributes the realm binds to the session. On invalidate, valueUnbound is
		// called on each binding listener among them, the way a container reports the end of a
		// session, and then the map is cleared.
		Map<String, Object> attributes = new HashMap<>();
		HttpSession session = (HttpSession)Proxy.newProxyInstance(ZalmerioMemoryRealmTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> switch(method.getName())
				{
					case "getId" -> sessionId;
					case "setAttribute" -> {
						attributes.put((String)args[0], args[1]);
						yield null;
					}
					case "invalidate" -> {
						attributes.forEach((name, value) -> {
							if(value instanceof HttpSessionBindingListener) ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent((HttpSession)proxy, name, value));
						});
						attributes.clear();
						yield null;
					}
					default -> null;
				});
		return (HttpServletRequest)Proxy.newProxyInstance(ZalmerioMemoryRealmTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getSession") ? session : "127.0.0.1");
	}

	@Test
	void anEndedSessionFreesItsPlaceUnderTheSessionCapAndAWrongPasswordTakesNone() throws Exception
	{
		ZalmerioMemoryRealm realm = load();
		// The loop stops at the first refused login. The refused request is never added, so the
		// list holds only accepted sessions, and the next assertion checks that at least one was
		// accepted.
		ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS = 10;
		List<HttpServletRequest> sessions = new ArrayList<>();
		try
		{
			// new sessions log in until the cap is reached (sessions of other cases may count too)
			for(HttpServletRequest next = containerRequest("end-0"); login(realm, new WebCallbackHandler(next, "alice", "secret")); next = containerRequest("end-" + sessions.size()))
				sessions.add(next);
			assertFalse(sessions.isEmpty());
			// Ending the first session should free one place. The failed login in end-wrong must
			// not take that place, so end-right can still log in.
			sessions.get(0).getSession().invalidate();

			HttpServletRequest wrong = containerRequest("end-wrong");
			sessions.add(wrong);
			assertFalse(login(realm, new WebCallbackHandler(wrong, "alice", "Secret")));
			HttpServletRequest right = containerRequest("end-right");
			sessions.add(right);
			assertTrue(login(realm, new WebCallbackHandler(right, "alice", "secret")));
		}
		finally
		{
			// Invalidates every request, refused ones included, so that none of their places stays
			// held in the shared sessions manager.
			sessions.forEach(request -> request.getSession().invalidate());
			ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS = 0;
		}
	}
}
