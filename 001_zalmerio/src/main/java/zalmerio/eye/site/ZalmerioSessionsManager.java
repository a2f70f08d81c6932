package zalmerio.eye.site;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

/** The web sessions of logged-in users, capped at MAXIMUN_NUMBER_OF_USER_SESSIONS (0: no cap; admins always get in). */
public class ZalmerioSessionsManager {

	public static int MAXIMUN_NUMBER_OF_USER_SESSIONS = 0;

	private static final ZalmerioSessionsManager instance = new ZalmerioSessionsManager();

	// session id -> user name
	protected final Map<String, String> sessionUsers = new HashMap<String, String>();

	public static ZalmerioSessionsManager getInstance() {
		return instance;
	}

	/** Records the user of the session; false when the session is new and no more user sessions may be opened. */
	public synchronized boolean updateSessionUser(HttpSession session, String username, boolean isAdmin, String address, String host) {
		String id = session.getId();
		// A session already known is always let back in. Admins, and a cap of 0, skip the limit.
		// With a cap of 10 and 10 sessions, an eleventh non-admin session is refused.
		if (!sessionUsers.containsKey(id) && !isAdmin && MAXIMUN_NUMBER_OF_USER_SESSIONS > 0
				&& sessionUsers.size() >= MAXIMUN_NUMBER_OF_USER_SESSIONS) {
			return false;
		}
		// The unbinding listener is set only for a new session. When the session ends, or the
		// attribute is replaced or removed, it frees the slot.
		if (sessionUsers.put(id, username) == null) {
			session.setAttribute(ZalmerioSessionsManager.class.getName(), new HttpSessionBindingListener() {
				@Override
				public void valueUnbound(HttpSessionBindingEvent event) {
					// Locks the manager, because unbinding runs on a container thread outside
					// updateSessionUser.
					synchronized (ZalmerioSessionsManager.this) {
						sessionUsers.remove(id);
					}
				}
			});
		}
		return true;
	}
}
