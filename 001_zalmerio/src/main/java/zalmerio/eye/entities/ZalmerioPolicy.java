/*
 * Policy principal holding a set of action strings and a set of associated group names, with add,
 * replace, clear and lookup on each. Cloning gives the copy its own actions set. mergePolicies
 * returns a clone of whichever input is non-null, or for two policies a new one named
 * "name1_name2" with the union of their actions.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

@NoArgsConstructor
@Log4j
public class ZalmerioPolicy extends ZalmerioPrincipal {

	public final static String POLICY_TYPE = "policy";
	protected @Getter HashSet<String> actions = new HashSet<String>();

	@Getter
	@Setter
	protected Set<String> associatedGroups = new HashSet<String>();

	public ZalmerioPolicy(String name) {
		super(name);
	}

	public ZalmerioPolicy(String name, String displayName) {
		super(name, displayName);
	}

	public ZalmerioPolicy(String name, String displayName, String description) {
		super(name, displayName, description);
	}

	@Override
	public String getType() {
		return POLICY_TYPE;
	}

	public void addAction(String action) {
		actions.add(action);
	}

	/**
	 * Copies into the existing set instead of keeping actionsCol, so later changes to the caller's
	 * collection do not leak in; a null collection throws from addAll.
	 */
	public void setActions(Collection<String> actionsCol) {
		actions.clear();
		actions.addAll(actionsCol);
	}

	public void clearActions() {
		actions.clear();
	}

	public boolean isActionFound(String action) {
		return actions.contains(action);
	}

	public void addAssociatedGroup(String AssociatedGroup) {
		associatedGroups.add(AssociatedGroup);
	}

	public void clearAssociatedGroups() {
		associatedGroups.clear();
	}

	public boolean isAssociatedGroupFound(String associatedGroup) {
		return associatedGroups.contains(associatedGroup);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only actions gets a fresh set here; associatedGroups keeps whatever super.clone yields.
		ZalmerioPolicy result = (ZalmerioPolicy) super.clone();
		result.actions = (HashSet<String>) actions.clone();

		return result;
	}

	public static ZalmerioPolicy mergePolicies(ZalmerioPolicy policy1, ZalmerioPolicy policy2) {
		String name1 = policy1 != null ? policy1.getName() : "[null]";
		String name2 = policy2 != null ? policy2.getName() : "[null]";

		try {
			if (policy1 == null && policy2 == null) {
				return null;
			} else if (policy1 == null) {
				return (ZalmerioPolicy) policy2.clone();
			} else if (policy2 == null) {
				return (ZalmerioPolicy) policy1.clone();
			} else {
				// Only name and actions are set on the merged policy; associated groups, display
				// name and description are not carried over. Example: {read, write} from "a" and
				// {write, delete} from "b" give "a_b" with {read, write, delete}.
				ZalmerioPolicy result = new ZalmerioPolicy();
				result.setName(name1 + "_" + name2);

				@SuppressWarnings("unchecked")
				HashSet<String> actions = (HashSet<String>) policy1.actions.clone();
				@SuppressWarnings("unchecked")
				HashSet<String> actions2 = (HashSet<String>) policy2.actions.clone();

				actions.addAll(actions2);

				result.setActions(actions);

				return result;
			}
		} catch (Exception e) {
			// After logging, control falls through to return null, so callers see failure the same
			// as two null inputs.
			log.error("failed to merge policies " + name1 + " and " + name2, e);
		}

		return null;
	}
}
