/*
 * Keeps a principal's group links and the groups' member and admin sets in step. Each add files
 * the group by name in the principal's map and, unless told not to, adds the principal to the
 * group's set; each remove takes it out of both. The setters replace all links by clearing first,
 * then adding each group of the given map.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A principal that belongs to groups (associated groups) and may administer groups, with a policy of its own.
 * Membership is kept on both sides: the group lists its members and admins.
 */
@NoArgsConstructor
public class ZalmerioGroupMemberPrincipal extends ZalmerioPrincipal {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by group name, so adding another group with the same name replaces the entry;
	 * insertion order is kept for the getters.
	 */
	protected Map<String, ZalmerioGroup> associatedGroups = new LinkedHashMap<String, ZalmerioGroup>();
	protected Map<String, ZalmerioGroup> administeredGroups = new LinkedHashMap<String, ZalmerioGroup>();

	@Getter
	@Setter
	protected ZalmerioPolicy policy;

	@Getter
	@Setter
	protected String filesWhitelistStr;

	public ZalmerioGroupMemberPrincipal(String name, String displayName) {
		super(name, displayName);
	}

	public Collection<ZalmerioGroup> getAssociatedGroups() {
		// This is a live view of the map, so later adds and removes show through it.
		return associatedGroups.values();
	}

	public Collection<ZalmerioGroup> getAdministeredGroups() {
		return administeredGroups.values();
	}

	public void setAssociatedGroups(Map<String, ZalmerioGroup> groups) {
		// Clearing also removes this principal from the old groups' sets. The keys of the map
		// passed in are ignored, because each group is filed under its own name.
		clearAllAssociatedGroups();
		for (ZalmerioGroup group : groups.values()) {
			addAssociatedGroup(group);
		}
	}

	public void setAdministeredGroups(Map<String, ZalmerioGroup> groups) {
		clearAllAdministeredGroups();
		for (ZalmerioGroup group : groups.values()) {
			addAdministeredGroup(group);
		}
	}

	public void addAssociatedGroup(ZalmerioGroup group) {
		addAssociatedGroup(group, true);
	}

	/** updateGroup: also list this principal among the group's members */
	public void addAssociatedGroup(ZalmerioGroup group, boolean updateGroup) {
		if (group == null) {
			return;
		}
		associatedGroups.put(group.getName(), group);
		// With false only this side changes, and the group's members set does not list this
		// principal.
		if (updateGroup) {
			group.members.add(this);
		}
	}

	public void removeAssociatedGroup(String groupName) {
		// An unknown name does nothing.
		ZalmerioGroup group = associatedGroups.remove(groupName);
		if (group != null) {
			group.members.remove(this);
		}
	}

	public void addAdministeredGroup(ZalmerioGroup group) {
		addAdministeredGroup(group, true);
	}

	/** updateGroup: also list this principal among the group's admins */
	public void addAdministeredGroup(ZalmerioGroup group, boolean updateGroup) {
		if (group == null) {
			return;
		}
		administeredGroups.put(group.getName(), group);
		if (updateGroup) {
			group.admins.add(this);
		}
	}

	public void removeAdministeredGroup(String groupName) {
		ZalmerioGroup group = administeredGroups.remove(groupName);
		if (group != null) {
			group.admins.remove(this);
		}
	}

	public void clearAllAssociatedGroups() {
		// The keys are copied first because removeAssociatedGroup changes the map during the loop;
		// iterating the live key set would throw ConcurrentModificationException.
		for (String groupName : associatedGroups.keySet().toArray(new String[0])) {
			removeAssociatedGroup(groupName);
		}
	}

	public void clearAllAdministeredGroups() {
		// Copied for the same reason as in clearAllAssociatedGroups.
		for (String groupName : administeredGroups.keySet().toArray(new String[0])) {
			removeAdministeredGroup(groupName);
		}
	}
}
