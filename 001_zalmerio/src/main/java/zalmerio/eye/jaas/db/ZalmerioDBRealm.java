/*
 * Stores users, groups and policies for a memory realm in a database, using SQL statements that
 * SQLManager looks up by key under the "zalmerioRealm" section. Most public add, remove and get
 * methods first act on the superclass cache when useCacheMemory is set, then get a DBMedia from
 * getMedia, connect, run the protected helpers and close the connection in a finally block. load
 * reads rows above the stored counter in a fixed order: policies, then groups, then users. Group
 * and user links to policies are resolved only from the cache, so that order matters. Rows in any
 * state other than USE_STATE evict the matching cache entry on later loads. An optional
 * UpdateRealm thread calls update, and so load, at a fixed interval.
 */
package zalmerio.eye.jaas.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

/**
 * When useCacheMemory is true, the superclass in-memory realm answers every read. When it is
 * false, single lookups go to the database on each call, and the collection getters return empty
 * lists.
 */
@Log4j
@Deprecated
public class ZalmerioDBRealm extends ZalmerioMemoryRealm {
	/**
	 * Section name passed to SQLManager with each statement key, so every query of this realm
	 * comes from one named group.
	 */
	public static final String ZALMERIO_REALM = "zalmerioRealm";
	/**
	 * Values of the link-type column for principal-to-group rows. getAssociatedGroups compares
	 * them case-insensitively to split member groups from administered groups.
	 */
	public static final String SIMPLE_GROUP_TYPE = "simple";
	public static final String ADMIN_GROUP_TYPE = "admin";
	
	/**
	 * Values of the principal state column. getPrincipal with useOnly returns only USE_STATE rows.
	 * The loaders treat any other value as a removal.
	 */
	public static final int USE_STATE = 1;
	public static final int DELETED_STATE = 2;

	protected DBAccount dbAccount;
	/**
	 * Selects where reads come from and whether mutators also update the superclass cache; load
	 * does nothing while it is false.
	 */
	protected @Getter @Setter boolean useCacheMemory = true;
	/**
	 * Background refresh thread; null whenever no periodic update is running.
	 */
	protected UpdateRealm updateRealm;
	// highest DB counter loaded so far; -1 means nothing loaded yet
	protected long counter = -1;
	
	public ZalmerioDBRealm(DBAccount dbAccount) {
		this.dbAccount = dbAccount;
	}
	
	/**
	 * Asks MediaManager for the media bound to dbAccount on every call and sets the account on it.
	 * It returns null when there is no account or no media is found. The lookup runs while holding
	 * dbAccount's monitor.
	 */
	protected DBMedia getMedia() {
		DBMedia dbMedia = null;
		if (dbAccount != null) {
			synchronized (dbAccount) {
				if (dbMedia == null) {
					dbMedia = (DBMedia) MediaManager.newInstance().getMediaByAccount(dbAccount);
					if (dbMedia != null) {
						dbMedia.setAccount(dbAccount);
					}
				}
			}
		}
		return dbMedia;
	}
	
	/**
	 * Works as an upsert. If a row with this name exists in any state (useOnly is false), it
	 * delegates to updatePrincipal, which also writes USE_STATE and so revives a deleted row.
	 * Insert parameters are name, display name, description, type, state, an empty string, the
	 * current time in milliseconds, and 1. A statement failure is logged and returns false. Errors
	 * from the SQL lookup or the existence check propagate.
	 */
	protected boolean addPrincipal(DBMedia db, ZalmerioPrincipal principal) throws Exception {
		ZalmerioPrincipal oldPrincipal = getPrincipal(db, principal.getName(), false);
		if (oldPrincipal != null) {
			return updatePrincipal(db, principal);
		}
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "addPrincipal");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, principal.getName());
			stmt.setString(2, principal.getDisplayName());
			stmt.setString(3, principal.getDescription());
			stmt.setString(4, principal.getType());
			int state = USE_STATE;
			stmt.setInt(5, state);
			stmt.setString(6,"");
			stmt.setLong(7, System.currentTimeMillis());
			stmt.setInt(8, 1);
			stmt.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error("Failed to add principal", e);
		}
		return false;
	}
	
	/**
	 * Writes the same values as addPrincipal, but the name is bound last, as parameter 8, to pick
	 * the row. Any exception is logged and returns false.
	 */
	protected boolean updatePrincipal(DBMedia db, ZalmerioPrincipal principal) throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "updatePrincipal"));
			if (stat == null) return false;

			stat.setString(1, principal.getDisplayName());
			stat.setString(2, principal.getDescription());
			stat.setString(3, principal.getType());
			int state = USE_STATE;
			stat.setInt(4, state);
			stat.setString(5,"");
			stat.setLong(6, System.currentTimeMillis());
			stat.setInt(7, 1);
			stat.setString(8, principal.getName());
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to update principal", e);
			return false;
		}
	}
	
	/**
	 * Temporary principals are never written. Policy and group links are rewritten only after the
	 * principal row was written.
	 */
	protected boolean addGroupMemberPrincipal(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		if(principal.isTemporery()){
			return false;
		}
		if (addPrincipal(db, principal)) {

			updateGroupMemberPrincipalInfo(db, principal);
			return true;
		}
		return false;
	}
	
	/**
	 * Each helper deletes the principal's existing rows before inserting, so afterwards the stored
	 * policy and group links match the in-memory principal.
	 */
	protected void updateGroupMemberPrincipalInfo(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		addPrincipalPolicy(db, principal);
		addAssociatedGroups(db, principal);
	}
	
	/**
	 * Failures are logged, not thrown, so removeGroupMemberPrincipal still goes on to delete the
	 * policy and group links.
	 */
	protected void removePrincipal(DBMedia db, String name) {
		try {
			String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removePrincipal");
			try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
				stmt.setString(1, name);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			log.error("Failed to remove principal", e);
		}
	}

	protected void removeGroupMemberPrincipal(DBMedia db, String name) throws Exception {
		removePrincipal(db, name);
		removePrincipalPolicy(db, name);
		removeAssociatedGroups(db, name);
	}
	
	/**
	 * Builds one wrapper per row of the given type, with the counter bound as parameter 2. Column
	 * layout: 1 name, 2 display name, 3 description, 7 modified time, 8 state, 9 row counter. Rows
	 * are returned in every state so the loaders can see removals. A type that createPrincipal
	 * does not know yields no entries.
	 */
	protected List<PrincipalWrapper> getPrincipals(DBMedia db, String type, long counter) throws Exception {
		List<PrincipalWrapper> list = new ArrayList<>();
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getPrincipals");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, type);
			stmt.setLong(2, counter);
			try (ResultSet rs = stmt.executeQuery();) {
				ZalmerioPrincipal result = null;
				while (rs != null && rs.next()) {
					int state = rs.getInt(8);
					long timeModified = rs.getLong(7);
					long count = rs.getLong(9);
					result = createPrincipal(type);
					if (result != null) {
						getPrincipal(rs, result);
						list.add(new PrincipalWrapper(count,state, result, timeModified));
					}
				}
			}
		}
		return list;
	}
	
	protected ZalmerioGroupMemberPrincipal getGroupMemberPrincipal(
			DBMedia db, String name) throws Exception {
		// Only USE_STATE rows are returned. Associated and administered groups are filled in, but
		// the policy link is not read here.
		ZalmerioGroupMemberPrincipal result = (ZalmerioGroupMemberPrincipal) getPrincipal(db, name, true);
		if (result != null) {
			getAssociatedGroups(db, result);
		}
		return result;
	}

	/**
	 * Matching is case-insensitive. For example, "User" gives a ZalmerioUser. Null or any other
	 * type gives null.
	 */
	protected ZalmerioPrincipal createPrincipal(String type) {
		ZalmerioPrincipal result = null;

		if (type != null && type.equalsIgnoreCase("user")) {
			result = new ZalmerioUser();
		} else if (type != null && type.equalsIgnoreCase("group")) {
			result = new ZalmerioGroup();
		} else if (type != null && type.equalsIgnoreCase("policy")) {
			result = new ZalmerioPolicy();
		}
		return result;
	}
	
	/**
	 * Reads only the first row for the name and builds the object from its type in column 4. With
	 * useOnly false, a row in any state is returned, which is how addPrincipal detects an existing
	 * row, including a deleted one.
	 */
	protected ZalmerioPrincipal getPrincipal(DBMedia db,String name, boolean useOnly) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getPrincipal");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery();) {
				ZalmerioPrincipal result = null;
				if (rs.next()) {
					int state = rs.getInt(8);
					if (!useOnly || state == USE_STATE) {
						String type = rs.getString(4);
						result = createPrincipal(type);
						getPrincipal(rs, result);
					}
				}
				return result;
			}
		}
	}
	
	/**
	 * Copies columns 1 to 3. A null description is skipped, so the object keeps whatever
	 * description it was created with.
	 */
	protected void getPrincipal(ResultSet rs,ZalmerioPrincipal principal) throws Exception {
		principal.setName(rs.getString(1));
		principal.setDisplayName(rs.getString(2));
		if(rs.getString(3)!=null){
			principal.setDescription(rs.getString(3));	
		}
	}
	
	/**
	 * Builds a map of member groups and a map of administered groups for one principal. Link rows
	 * go into sets first, so duplicate rows collapse. Rows with any other link type are ignored.
	 */
	protected void getAssociatedGroups(DBMedia db, ZalmerioGroupMemberPrincipal principal) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getAssciatedGroups");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, principal.getName());

			Map<String, ZalmerioGroup> assGroups = new HashMap<>();
			Map<String, ZalmerioGroup> adminGroups = new HashMap<>();

			Set<String> assGroupsSet = new HashSet<>();
			Set<String> adminGroupsSet = new HashSet<>();
			// All rows are read and the result set is closed before any group is resolved, because
			// resolving a group may run further queries on the same connection.
			try (ResultSet rs = stmt.executeQuery();) {
				while (rs.next()) {
					String groupId = rs.getString(2);
					String type = rs.getString(3);
					if (type != null && type.equalsIgnoreCase(SIMPLE_GROUP_TYPE)) {
						assGroupsSet.add(groupId);
					} else if (type != null && type.equalsIgnoreCase(ADMIN_GROUP_TYPE)) {
						adminGroupsSet.add(groupId);
					}
				}
			}
			// Each id is looked up in this order: the superclass cache, groups already resolved in
			// this call, then the database. Ids that cannot be resolved are dropped.
			for (String groupId : assGroupsSet) {
				ZalmerioGroup group = super.getGroup(groupId);
				if (group == null) {
					group = assGroups.get(groupId);
				}
				if (group == null) {
					// Loading a group from the database runs getAssociatedGroups for that group
					// too, so parent groups are loaded recursively.
					group = (ZalmerioGroup) getGroupMemberPrincipal(db, groupId);
				}
				if (group != null) {
					assGroups.put(groupId, group);
				}
			}
			for (String groupId : adminGroupsSet) {
				ZalmerioGroup group = super.getGroup(groupId);
				if (group == null) {
					group = assGroups.get(groupId);
				}
				if (group == null) {
					group = assGroups.get(groupId);
				}
				if (group == null) {
					group = (ZalmerioGroup) getGroupMemberPrincipal(db, groupId);
				}
				if (group != null) {
					adminGroups.put(groupId, group);
				}
			}
			// Any principal other than "All" (compared case-insensitively) with no member group
			// gets the cached "All" group. For example, a user with only an admin link ends up
			// associated with {"All"} and administering that one group.
			if (!principal.getName().equalsIgnoreCase("All")
					&& assGroups.size() == 0) {
				assGroups.put("All", super
						.getGroup("All"));
			}
			principal.setAssociatedGroups(assGroups);
			principal.setAdministeredGroups(adminGroups);
		}
	}
	
	/**
	 * Policies keep only group names, not group objects, and only member-type links are counted;
	 * administered-type rows are ignored.
	 */
	protected void getAssociatedGroupsForPolicy(DBMedia db, ZalmerioPolicy policy) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getAssciatedGroups");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, policy.getName());
			Set<String> assGroupsSet = new HashSet<>();
			try (ResultSet rs = stmt.executeQuery();) {
				while (rs.next()) {
					String groupId = rs.getString(2);
					String type = rs.getString(3);
					if (type != null && type.equalsIgnoreCase(SIMPLE_GROUP_TYPE)) {
						assGroupsSet.add(groupId);
					}
				}
			}
			policy.setAssociatedGroups(assGroupsSet);
		}
	}
	
	/**
	 * Uses column 2 of the first row as the policy id and resolves it only from the superclass
	 * cache. If the policy is not cached, the principal gets null, which is why load reads
	 * policies first. With no row, the principal's policy is left unchanged.
	 */
	protected void getPrincipalPolicy(DBMedia db, 
			ZalmerioGroupMemberPrincipal principal) throws Exception{
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getPrincpalPolicy");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, principal.getName());
			try (ResultSet rs = stmt.executeQuery();) {
				if (rs.next()) {
					String policyId = rs.getString(2);
					if (policyId != null) {
						ZalmerioPolicy policy = super.getPolicy(policyId);
						principal.setPolicy(policy);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null unless the policy row is in USE_STATE; otherwise actions are attached in query
	 * order.
	 */
	protected ZalmerioPolicy getPolicy(DBMedia db, String name) throws Exception {
		ZalmerioPolicy result = (ZalmerioPolicy) getPrincipal(db, name, true);
		if (result != null) {
			getPolicyActions(db, result);
		}
		return result;
	}
	
	protected void getPolicyActions(DBMedia db, ZalmerioPolicy policy) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getPolicyActions");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, policy.getName());
			List<String> actions = new ArrayList<>();
			try (ResultSet rs = stmt.executeQuery();) {
				while (rs.next()) {
					String action = rs.getString(2);
					actions.add(action);
				}
			}
			policy.setActions(actions);
		}
	}
	
	/**
	 * Deletes and then inserts, so each user has at most one stored password row from this method.
	 * A null password is stored as an empty string. The value is stored as given; addUser encodes
	 * it beforehand.
	 */
	protected void addUserPassword(DBMedia db, String username,
			String password) throws Exception {
		removeUserPassword(db, username);

		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "addUserPassword");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, username);
			stmt.setString(2, password == null ? "" : password);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to add user password", e);
		}
	}
	
	/**
	 * Returns column 2 of the first row. It returns null when there is no row or when the query
	 * fails, and failures are logged.
	 */
	protected String getUserPassword(DBMedia db,String username) throws Exception {
		String result = null;
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "getUserPasswd");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, username);
			try (ResultSet rs = stmt.executeQuery();) {
				if (rs.next()) {
					result = rs.getString(2);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get user password for " + username, e);
		}
		return result;
	}
	
	protected void removeUserPassword(DBMedia db, String username) throws Exception {
		try {
			String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removeUserPassword");
			try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
				stmt.setString(1, username);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			log.error("Failed to remove user password", e);
		}
	}

	/**
	 * All existing links are deleted first, then member and administered groups are written with
	 * their link type. "All" (exact match) is never stored, because getAssociatedGroups adds it
	 * back when a principal has no member group.
	 */
	protected void addAssociatedGroups(DBMedia db, 
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		removeAssociatedGroups(db, principal.getName());
		for (ZalmerioGroup group : principal.getAssociatedGroups()) {
			if (!group.getName().equals("All")) {
				addAssociatedGroup(db, principal, group, SIMPLE_GROUP_TYPE);
			}
		}
		for (ZalmerioGroup group : principal.getAdministeredGroups()) {
			if (!group.getName().equals("All")) {
				addAssociatedGroup(db,principal, group, ADMIN_GROUP_TYPE);
			}
		}
	}
	
	/**
	 * Failures are logged rather than thrown, so a loop over several groups continues past a
	 * failed insert.
	 */
	protected void addAssociatedGroup(DBMedia db, ZalmerioPrincipal principal,
			ZalmerioGroup group, String type) throws Exception {
		try {
			String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "addAssociatedGroup");
			try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
				stmt.setString(1, principal.getName());
				stmt.setString(2, group.getName());
				stmt.setString(3, type);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			log.error("Failed to add assciated group", e);
		}
	}
	
	/**
	 * Deletes every group link of the named principal, of both link types.
	 */
	protected void removeAssociatedGroups(DBMedia db, String name) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removeAssociatedGroups");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, name);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to remove assciated groups", e);
		}
	}
	
	/**
	 * Deletes the single link between a principal and one group.
	 */
	protected void removeAssociatedGroup(DBMedia db, String name, String assGroup) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removeAssociatedGroup");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, name);
			stmt.setString(2, assGroup);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to remove assciated groups", e);
		}
	}
	
	/**
	 * The old link is deleted before the null check, so a principal without a policy ends up with
	 * no policy row.
	 */
	protected void addPrincipalPolicy(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		removePrincipalPolicy(db, principal.getName());
		if (principal.getPolicy() == null) {
			return;
		}
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "addPrincipalPolicy");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, principal.getName());
			stmt.setString(2, principal.getPolicy().getName());
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to add policy action", e);
		}
	}
	
	protected void removePrincipalPolicy(DBMedia db, String name) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removePrincipalPolicy");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, name);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to remove policy actions", e);
		}
	}
	
	/**
	 * Deletes policy-link rows keyed by the policy id instead of the principal name.
	 */
	protected void removePolicyPrincipals(DBMedia db, String policyId) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removePolicyPrincipals");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, policyId);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to remove policy actions", e);
		}
	}
	
	/**
	 * Inserts one action row; callers clear the old actions first with removePolicyActions.
	 */
	protected void addPolicyAction(DBMedia db, String policyId, String actionId) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "addPolicyAction");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, policyId);
			stmt.setString(2, actionId);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to add policy action", e);
		}
	}
	
	protected void removePolicyActions(DBMedia db, String policyId) throws Exception {
		String sql = SQLManager.getInstance().getSql(db, ZALMERIO_REALM, "removePolicyActions");
		try (PreparedStatement stmt = db.getConnection().prepareStatement(sql);) {
			stmt.setString(1, policyId);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Failed to remove policy actions", e);
		}
	}
	
	/**
	 * The cache is updated even when the database write is skipped. The database write is skipped
	 * for a null user or a null or empty password. The password is encoded once before storage,
	 * and the password row is written only when the principal row was written.
	 */
	public void addUser(ZalmerioUser user, String password) {
		if (isUseCacheMemory()) {
			super.addUser(user,password);
		}
		if (user == null || password == null || password.length() == 0) {
			return;
		}
		if (passwordEncoder != null) {
			password = passwordEncoder.encode(password);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				if (addGroupMemberPrincipal(db, user)) {
					addUserPassword(db, user.getName(), password);
				}
			} catch (Exception e) {
				log.error("Failed to add user", e);
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Removes the user's row, its policy link and its group links.
	 */
	public void removeUser(String name) {
		if (isUseCacheMemory()) {
			super.removeUser(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				removeGroupMemberPrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to remove user", e);
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Uses the same removal as users: the group's row, its policy link and its own group links.
	 */
	public void removeGroup(String name) {
		if (isUseCacheMemory()) {
			super.removeGroup(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				removeGroupMemberPrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to remove group", e);
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Deletes the policy row and its actions.
	 */
	public void removePolicy(String name) {
		if (isUseCacheMemory()) {
			super.removePolicy(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				removePrincipal(db, name);
				removePolicyActions(db, name);
			} catch (Exception e) {
				log.error("Failed to remove policy", e);
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * With the cache enabled, it never touches the database. Otherwise each call opens and closes
	 * its own connection, and it returns null on failure.
	 */
	public ZalmerioUser getUser(String name) {
		if (isUseCacheMemory()) {
			return super.getUser(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return (ZalmerioUser)getGroupMemberPrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to get user " + name, e);
			} finally {
				db.close();
			}
		}
		return null;
	}

	public ZalmerioGroup getGroup(String name) {
		if (isUseCacheMemory()) {
			return super.getGroup(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return (ZalmerioGroup)getGroupMemberPrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to get group " + name, e);
			} finally {
				db.close();
			}
		}
		return null;
	}
	
	public ZalmerioPolicy getPolicy(String name) {
		if (isUseCacheMemory()) {
			return super.getPolicy(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return getPolicy(db, name);
			} catch (Exception e) {
				log.error("Failed to get policy " + name, e);
			} finally {
				db.close();
			}
		}
		return null;
	}
	
	/**
	 * Delegates to the superclass without change.
	 */
	public Validator createValidator() {
		return super.createValidator();
	}

	/**
	 * Returns the stored value, which is the encoded form when a passwordEncoder was set at add
	 * time.
	 */
	protected String getUserPassword(String username) {
		if (isUseCacheMemory()) {
			return super.getUserPassword(username);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return getUserPassword(db, username);
			} catch (Exception e) {
				log.error("Failed to get user password for " + username, e);
			} finally {
				db.close();
			}
		}
		return null;
	}
	
	/**
	 * Without the cache there is no database enumeration; an empty list is returned. The same
	 * holds for getGroups and getPolicies.
	 */
	public Collection<ZalmerioUser> getUsers() {
		if (isUseCacheMemory()) {
			return super.getUsers();
		}
		return new ArrayList<>();
	}
	
	public Collection<ZalmerioGroup> getGroups() {
		if (isUseCacheMemory()) {
			return super.getGroups();
		}
		return new ArrayList<>();
	}
	
	public Collection<ZalmerioPolicy> getPolicies() {
		if (isUseCacheMemory()) {
			return super.getPolicies();
		}
		return new ArrayList<>();
	}
	
	/**
	 * Writes only the principal and its links; no password row is added or removed.
	 */
	public void addUser(ZalmerioUser user) {
		if (isUseCacheMemory()) {
			super.addUser(user);
		}
		if (user == null) {
			return;
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				addGroupMemberPrincipal(db, user);
			} catch (Exception e) {
				log.error("Failed to add user", e);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * The old group is read through the public getGroup before super.addGroup replaces it in the
	 * cache. That way the previous members are known, and each loses its link to this group. The
	 * group, then every member and every admin, are then written again, and each one's links are
	 * rebuilt from its in-memory groups. Unlike the other mutators, the cache is updated only
	 * after a connection succeeds.
	 */
	public void addGroup(ZalmerioGroup group) {
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				ZalmerioGroup oldGroup = getGroup(group.getName());
				if (oldGroup != null) {
					Collection<ZalmerioGroupMemberPrincipal> oldMembers = oldGroup.getMembers();
					for (ZalmerioGroupMemberPrincipal p : oldMembers) {
						removeAssociatedGroup(db, p.getName(), group.getName());
					}
				}
				if (isUseCacheMemory()) {
					super.addGroup(group);
				}
				addGroupMemberPrincipal(db, group);
				for (ZalmerioGroupMemberPrincipal p : group.getMembers()) {
					addGroupMemberPrincipal(db, p);
				}
				for (ZalmerioGroupMemberPrincipal p : group.getAdmins()) {
					addGroupMemberPrincipal(db, p);
				}
			} catch (Exception e) {
				log.error("Failed to add group", e);
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Actions are replaced and group links added only when the policy row was written. Links for
	 * "All" are skipped, and every other name is resolved through the public getGroup.
	 */
	public void addPolicy(ZalmerioPolicy policy) {
		if (isUseCacheMemory()) {
			super.addPolicy(policy);
		}
		if (policy == null) {
			return;
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				if (addPrincipal(db, policy)) {
					removePolicyActions(db, policy.getName());
					for (String action : policy.getActions()) {
						addPolicyAction(db, policy.getName(), action);
					}
					for (String groupName : policy.getAssociatedGroups()) {
						if (!groupName.equals("All")) {
							ZalmerioGroup group = getGroup(groupName);
							addAssociatedGroup(db, policy, group, SIMPLE_GROUP_TYPE);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to add policy", e);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Does nothing unless the cache is enabled. The counter is copied once so that loadGroups and
	 * loadUsers receive the same lower bound as loadPolicies, even after loadPolicies raises the
	 * counter field. Any loader failure is logged and stops the remaining loaders.
	 */
	public void load() throws Exception {
		if(useCacheMemory){
			DBMedia db = getMedia();
			if (db != null && db.connect()) {
				long count = counter;
				try {
					loadPolicies(db, count);
					loadGroups(db, count);
					loadUsers(db, count);
				} catch (Exception e) {
					log.error("Failed to load ", e);
				} finally {
					db.close();
				}
			}
		}
	}

	/**
	 * The counter rises to the highest row counter seen, whatever the row's state. For example,
	 * rows with counters 12 (live) and 15 (deleted) leave counter at 15. A non-live row evicts the
	 * cached group only when count is 0 or more, which skips the first load, when count is -1.
	 */
	protected void loadGroups(DBMedia db, long count) throws Exception {
		List<PrincipalWrapper> list = getPrincipals(db,"group",count);
		List<ZalmerioGroup> newList = new ArrayList<>();
		for (PrincipalWrapper wrapper:list){
			if(wrapper.dbCounter>counter){
				counter = wrapper.dbCounter;
			}
			if(wrapper.state == USE_STATE){
				ZalmerioGroup group = (ZalmerioGroup)wrapper.principal;
				initGroup(group);
				newList.add(group);
			}else {
				if(count>=0){
					super.removeGroup(wrapper.principal.getName());	
				}
				
			}
		}
		// Second pass: initGroup has already been called on every live group. This pass reads each
		// group's links and policy, where the cache is consulted before the database, and then
		// calls initGroup again.
		for (ZalmerioGroup group : newList) {
			getAssociatedGroups(db, group);
			getPrincipalPolicy(db, group);
			initGroup(group);
		}
	}
	
	/**
	 * Runs first in load because getPrincipalPolicy finds policies only in the cache. Each live
	 * policy gets its actions before initPolicy and its group names after.
	 */
	protected void loadPolicies(DBMedia db,long count) throws Exception {
		List<PrincipalWrapper> list = getPrincipals(db,"policy",count);
		for (PrincipalWrapper wrapper:list){
			if(wrapper.dbCounter>counter){
				counter = wrapper.dbCounter;
			}
			if(wrapper.state == USE_STATE){
				ZalmerioPolicy policy = (ZalmerioPolicy)wrapper.principal;
				getPolicyActions(db,policy);
				initPolicy(policy);
				getAssociatedGroupsForPolicy(db,policy);
			}else {
				if(count>=0){
					super.removePolicy(wrapper.principal.getName());	
				}
			}
		}
	}
	
	/**
	 * Runs while holding the realm's monitor. Each live user gets its groups, policy and password.
	 * A missing or empty stored password leaves the cached password unset.
	 */
	protected synchronized void loadUsers(DBMedia db,long count) throws Exception {
		List<PrincipalWrapper> list = getPrincipals(db,"user", count);
		for (PrincipalWrapper wrapper:list){
			if(wrapper.dbCounter>counter){
				counter = wrapper.dbCounter;
			}
			if(wrapper.state == USE_STATE){
				ZalmerioUser user = (ZalmerioUser)wrapper.principal;
				initUser(user);
				getAssociatedGroups(db,user);
				getPrincipalPolicy(db,user);
				String password = getUserPassword(db, user.getName());
				if (password != null && password.length() > 0) {
					setUserPassword(user.getName(), password);
				}	
			}else {
				if(count>=0){
					super.removeUser(wrapper.principal.getName());	
				}
			}
		}
	}
	
	/**
	 * Has no body, and the save helpers below are empty as well; writes happen immediately in the
	 * mutators instead.
	 */
	public synchronized void save() {
	}
	
	protected void saveGroups() {

	}
	
	protected void savePolicies() {
		
	}
	
	protected void saveUsers() {

	}

	/**
	 * Re-runs load, which uses the current counter, so only rows with a higher counter value are
	 * reloaded.
	 */
	public void update() throws Exception {
		load();
	}
	
	/**
	 * Stops any refresh thread after the superclass has disposed its state.
	 */
	public void dispose() {
		super.dispose();
		stopUpdateRealm();
	}
	
	/**
	 * Any running thread is stopped first. A time of 0 or less leaves no thread running. The time
	 * is the sleep interval in milliseconds.
	 */
	public void startUpdateRealm(long time) {
		if (updateRealm != null) {
			stopUpdateRealm();
		}
		if (time > 0) {
			updateRealm = new UpdateRealm(this, time);
			updateRealm.start();
		}
	}

	/**
	 * Sets the cancel flag and interrupts the thread, so a thread asleep in Thread.sleep wakes
	 * with InterruptedException and exits.
	 */
	protected void stopUpdateRealm() {
		if (updateRealm != null) {
			updateRealm.cancelUpdate();
			updateRealm.interrupt();
			updateRealm = null;
		}
	}
	
	/**
	 * The first update happens only after one full interval. An exception from update other than
	 * an interrupt is logged and ends the thread, so no further refreshes run until
	 * startUpdateRealm is called again.
	 */
	public static class UpdateRealm extends Thread {
		ZalmerioDBRealm realm;
		long timeToCheck;
		boolean isCancel;
		
		public UpdateRealm(ZalmerioDBRealm realm,long timeToCheck) {
			this.realm = realm;
			this.timeToCheck = timeToCheck;
		}
	
		public void run() {
			try {
				while(!isCancel){
					Thread.sleep(timeToCheck);
					// The flag is checked again after waking, so a cancel that arrives during the
					// sleep skips the update.
					if(!isCancel){
						realm.update();
					}
				}
			} catch (InterruptedException e) {
				
			}catch (Exception e) {
				log.error("Failed to update db realm", e);
			}
		}
		
		public void cancelUpdate() {
			isCancel = true;
		}
	}
	
	/**
	 * Carries each row's counter, state and modified time beside the built principal, so the
	 * loaders can advance the counter and tell live rows from removed ones.
	 */
	public static class PrincipalWrapper {
		 long modifiedTime;
		 long dbCounter;
		 int state;
		 ZalmerioPrincipal principal;

		 public PrincipalWrapper(long dbCounter,int state, ZalmerioPrincipal principal, long modifiedTime) {
			this.modifiedTime = modifiedTime;
			this.dbCounter = dbCounter;
			this.state = state;
			this.principal = principal;
		}
	}
}
