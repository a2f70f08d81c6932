/*
 * Declares the operations of a user store: reading it, looking up, adding and removing users,
 * groups and policies by name, handing out validators for login credentials, releasing it, and
 * checking whether its storage changed. Groups and policies are found by name in the same way
 * users are.
 */
package zalmerio.eye.jaas.base;

import java.util.Collection;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;

/** The users, groups and policies ZalmeRio authenticates and authorizes against. */
public interface ZalmerioRealm {

	public void load() throws Exception;

	public Collection<ZalmerioUser> getUsers();

	public ZalmerioUser getUser(String name);

	/**
	 * Unlike getUser(name), this lookup also receives the login's callback handler, so an
	 * implementation can use the credentials or request it answers with, and it may throw.
	 */
	public ZalmerioUser getUser(String username, CallbackHandler callbackHandler) throws Exception;

	public Collection<ZalmerioGroup> getGroups();

	public ZalmerioGroup getGroup(String name);

	public Collection<ZalmerioPolicy> getPolicies();

	public ZalmerioPolicy getPolicy(String name);

	public void addUser(ZalmerioUser user);

	public void addUser(ZalmerioUser user, String password);

	public void removeUser(String name);

	public void addGroup(ZalmerioGroup group);

	public void removeGroup(String name);

	public void addPolicy(ZalmerioPolicy policy);

	public void removePolicy(String name);

	public Validator createValidator();

	public void dispose();

	/** whether the realm's storage changed since it was read; doUpdate reloads it */
	public boolean isRealmChanged(boolean doUpdate);
}
