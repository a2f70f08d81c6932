package zalmerio.eye.jaas.base;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

@Log4j
public class ZalmerioMemoryRealm implements ZalmerioRealm {

	protected Map<String,ZalmerioUser> users = new HashMap<String, ZalmerioUser>();
	protected Map<String,ZalmerioGroup> groups = new HashMap<String, ZalmerioGroup>();
	protected Map<String,ZalmerioPolicy> policies = new HashMap<String, ZalmerioPolicy>();
	protected Map<String,String> usersPasswd = new HashMap<String, String>();
	
	protected File usersFile;
	protected File groupsFile;
	protected File policiesFile;
	
	protected @Setter PasswordEncoder passwordEncoder;
	
	protected @Getter @Setter boolean ignoreCaseSensitive = true;
	
	protected FileWatcher watcher = new FileWatcher();
		
	public ZalmerioMemoryRealm() {
		
	}
	
	public ZalmerioMemoryRealm(File usersFile,File groupsFile,File policiesFile) {
		this.usersFile = usersFile;
		this.groupsFile = groupsFile;
		this.policiesFile = policiesFile;
		
		watcher.setFiles(new File[] {usersFile,groupsFile,policiesFile});
	}
	
	/**
	 * Order matters: groups resolve their policy by name and users resolve both groups and
	 * policies, so each map must be filled before the next file is read. Otherwise those
	 * references are silently left unset.
	 */
	public void load() throws Exception {
		
		loadPolicies();
		loadGroup();
		loadUsers();
	}
	
	protected void loadPolicies() throws Exception{
		policies.clear();
		
		Document doc = XMLUtil.parseXML(policiesFile.getAbsolutePath());
		
		// If parsing yields no document, the policies map stays empty after the clear above.
		if (doc != null) {
			
			NodeList list = doc.getDocumentElement().getElementsByTagName("Policy");
			int len = list.getLength();
			Element e;
			
			for (int i=0; i<len; i++) {
				e = (Element)list.item(i);
				
				ZalmerioPolicy policy = (ZalmerioPolicy)Configurator.createInstance(e);
				setPolicyConfiguration(policy, e);
				
				initPolicy(policy);
			}
		}
	}
	
	protected void setPolicyConfiguration(ZalmerioPolicy policy, Element elem) {
		setPrincipalConfiguration(policy, elem);
		
		NodeList list = elem.getElementsByTagName("Permission");

		int size = list.getLength();

		Set<String> actions = new HashSet<String>();

		for (int i=0; i<size; i++) {
			addPermission(actions, (Element)list.item(i));
		}

		policy.setActions(actions);

		list = elem.getElementsByTagName("AssociatedGroup");

		Set<String> assGroups = new HashSet<String>();

		size = list.getLength();
		
		// A policy with no AssociatedGroup elements applies to All.
		if (size == 0) {
			assGroups.add("All");
		}

		for (int i=0; i<size; i++) {
			addAssociatedGroup(assGroups, (Element)list.item(i));
		}

		policy.setAssociatedGroups(assGroups);
	}
	
	protected void addPermission(Set<String> set,Element elem) {
		String action = elem.getAttribute("action");

		if (action.length() > 0) {
			set.add(action);
		}
	}

	protected void addAssociatedGroup(Set<String> set,Element elem) {
		String groupName = elem.getAttribute("name");

		if (groupName.length() > 0) {
			set.add(groupName);
		}
	}
	
	protected void loadGroup() throws Exception{
		groups.clear();
		
		Document doc = XMLUtil.parseXML(groupsFile.getAbsolutePath());
		
		if (doc != null) {
			NodeList list = doc.getDocumentElement().getElementsByTagName("Group");
			int len = list.getLength();
			Element e;
			
			for (int i=0; i<len; i++) {
				e = (Element)list.item(i);
				
				ZalmerioGroup group = (ZalmerioGroup)Configurator.createInstance(e);
				setPrincipalConfiguration(group, e);
				
				initGroup(group);
			}
			
			// Second pass: every group now exists in the map, so AssociatedGroup and
			// AdministeredGroup references resolve whatever order the groups have in the file.
			for (int i=0; i<len; i++) {
				e = (Element)list.item(i);
				
				String groupName = e.getAttribute("name");
				ZalmerioGroup group = getGroup(groupName);
				
				if (group != null) {
					setGroupMemberConfiguration(group,e);
				}
			}
		}
	}
	
	protected void setGroupConfiguration(ZalmerioGroup group, Element elem) {
		setPrincipalConfiguration(group, elem);
		setGroupMemberConfiguration(group, elem);
	}
	
	protected void setPrincipalConfiguration(ZalmerioPrincipal principal, Element e) {
		principal.setName(e.getAttribute("name"));

		String str = e.getAttribute("displayName");

		// getAttribute returns an empty string for a missing attribute, so length zero means
		// absent. The display name then falls back to the name.
		if (str.length() > 0) {
			principal.setDisplayName(str);
		} else {
			principal.setDisplayName(principal.getName());
		}
		
		str = e.getAttribute("description");

		if (str.length() > 0) {
			principal.setDescription(str);
		} else {
			principal.setDescription("");
		}

		str = e.getAttribute("isDeletable");

		// Anything other than exactly "true", including a missing attribute, gives false.
		principal.setDeletable(str.equals("true") ? true : false);
		
		str = e.getAttribute("isEditable");

		principal.setEditable(str.equals("true") ? true : false);
	}
	
	protected void setGroupMemberConfiguration(ZalmerioGroupMemberPrincipal principal,Element elem) {
		String policyName = elem.getAttribute("policy");

		if (policyName.length() > 0) {
			ZalmerioPolicy policy = getPolicy(policyName);
			if (policy != null) {
				principal.setPolicy(policy);
			}
		}
		
		principal.setFilesWhitelistStr(XMLUtil.getAttribute(elem, "filesWhitelist",null));
		
		Map<String,ZalmerioGroup> assGroups = new HashMap<String,ZalmerioGroup>();
		Map<String,ZalmerioGroup> administeredGroups = new HashMap<String,ZalmerioGroup>();
		
		// we don't process group All
		if (!principal.getName().equals("All")) {
			NodeList list = elem.getElementsByTagName("AssociatedGroup");
			int len = list.getLength();
			ZalmerioGroup group;
			Element e;
			
			// No listed group means membership in All only.
			if (len == 0) {
				assGroups.put("All", getGroup("All"));
			}
			
			for (int i=0; i<len; i++) {
				e = (Element)list.item(i);
				
				String groupName = e.getAttribute("name");
				group = getGroup(groupName);
				
				if (group != null) {
					assGroups.put(group.getName(), group);
				}
			}
			
			list = elem.getElementsByTagName("AdministeredGroup");
			len = list.getLength();
			
			for (int i=0; i<len; i++) {
				e = (Element)list.item(i);
				
				String groupName = e.getAttribute("name");
				group = getGroup(groupName);
				
				if (group != null) {
					administeredGroups.put(group.getName(), group);
				}
			}
		}
		
		principal.setAssociatedGroups(assGroups);
		principal.setAdministeredGroups(administeredGroups);
	}
	
	protected synchronized void loadUsers(){
		users.clear();
		usersPasswd.clear();
		
		Document doc = XMLUtil.parseXML(usersFile.getAbsolutePath());
		
		if (doc != null) {
			NodeList list = doc.getDocumentElement().getElementsByTagName("User");
			int len = list.getLength();
			Element e;
			
			for (int i=0; i<len; i++) {
				e = (Element)list.item(i);
				
				ZalmerioUser user= (ZalmerioUser)Configurator.createInstance(e);
				setUserConfiguration(user, e);
				
				initUser(user);
			}
		}
	}
	
	protected void setUserConfiguration(ZalmerioUser user,Element e) {
		setPrincipalConfiguration(user, e);
		setGroupMemberConfiguration(user, e);
		setUsersPasswords(user,e);
		
		user.setMailAddress(XMLUtil.getAttribute(e, "mailAddress",null));
		user.setDisabled(XMLUtil.getAttribute(e, "isDisabled", false));
	}
	
	protected void setUsersPasswords(ZalmerioUser user,Element e) {
		String passwd = e.getAttribute("password");
		
		// A password from the file is stored as written, without encoding.
		if (passwd.length() > 0) {
			String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			setUserPassword(name, passwd);
		}
	}
	
	public synchronized void save() {
		savePolicies();
		saveGroups();
		saveUsers();
	}
	
	protected Element createRepositoryElement() throws Exception{
		Document doc = XMLUtil.buildXml();
		Element elem = doc.createElement("Repository");
		elem.setAttribute("version", "1.0");
		doc.appendChild(elem);
		
		return elem;
	}
	
	protected Element createConfiguratorElement(Document doc,Object obj,String tagName) {
		Element elem = doc.createElement(tagName);
		// The concrete class is written into the element, and load passes the same element to
		// Configurator.createInstance.
		elem.setAttribute("classKey", obj.getClass().getName());

		return elem;
	}
	
	protected static void saveXml(Document doc,File file) throws Exception{
		XMLUtil.saveXml(doc, file);
	}
	
	protected void savePolicies(){
		try {
			
			Element elem = createRepositoryElement();
			Document doc = elem.getOwnerDocument();
			
			for (ZalmerioPolicy policy:policies.values()) {
				if (!policy.isTemporery()) {
					Element e = getPolicyConfiguration(doc,policy);
					if (e != null) {
						elem.appendChild(e);
					}
				}
			}
			
			// Write errors are only printed, and the in-memory changes stay in place.
			saveXml(doc, policiesFile);
			// Done after each write; isRealmChanged reloads from these files when the watcher
			// reports a change.
			watcher.updateLastChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Element getPolicyConfiguration(Document doc,ZalmerioPolicy policy) {
		
		Element elem = createConfiguratorElement(doc, policy, "Policy");
		
		updatePrincipalConfiguration(doc,elem, policy);
		
		for (Object o:policy.getActions()) {
			elem.appendChild(createPermissionConfiguration(doc, o.toString()));
		}
		
		for (Object o:policy.getAssociatedGroups()) {
			elem.appendChild(createAssociatedGroupConfiguration(doc, o.toString()));
		}
		
		return elem;
	}
	
	
	protected Element createPermissionConfiguration(Document doc,String action) {
		Element elem = doc.createElement("Permission");

		elem.setAttribute("action", action);

		return elem;
	}

	protected Element createAssociatedGroupConfiguration(Document doc,String groupName) {
		Element elem = doc.createElement("AssociatedGroup");

		elem.setAttribute("name", groupName);

		return elem;
	}

	protected void updatePrincipalConfiguration(Document doc,Element elem,ZalmerioPrincipal principal) {
		// A principal without a name still yields an element, carrying only classKey and whatever
		// its subclass adds.
		if (principal.getName() != null) {
			elem.setAttribute("name", principal.getName());

			if (principal.getDisplayName() != null) {
				elem.setAttribute("displayName", principal.getDisplayName());
			}

			if (principal.getDescription() != null) {
				elem.setAttribute("description", principal.getDescription());
			}
			
			elem.setAttribute("isDeletable", String.valueOf(principal.isDeletable()));
			elem.setAttribute("isEditable", String.valueOf(principal.isEditable()));
		}
	}
	
	protected void updateGroupMemberConfiguration(Document doc,Element elem,ZalmerioGroupMemberPrincipal principal) {
		ZalmerioPolicy policy = principal.getPolicy();
		
		if (policy != null) {
			String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
			// Side effect of saving: a member whose policy is no longer in the policies map loses
			// it here. This is how removePolicy, which calls save(), detaches the removed policy
			// from groups and users.
			if(policies.containsKey(name)) {
				elem.setAttribute("policy", principal.getPolicy().getName());
			}
			else {
				//if this policy is not in policies map reset this policy to null
				principal.setPolicy(null);
			}
		}
		
		String filesWhitelist = principal.getFilesWhitelistStr();
		
		if (filesWhitelist != null) {
			elem.setAttribute("filesWhitelist", filesWhitelist);
		}
		
		for (ZalmerioGroup group:principal.getAssociatedGroups()) {
			// All is never written. On load, a member with no AssociatedGroup element gets All
			// back, so a member whose only group is All round-trips.
			if (!group.getName().equals("All")) { // we do not save group All
				elem.appendChild(createAssociatedGroup(doc, group));
			}
		}
		
		for (ZalmerioGroup group:principal.getAdministeredGroups()) {
			if (!group.getName().equals("All")) { // we do not save group All
				elem.appendChild(createAdministeredGroup(doc, group));
			}
		}
	}
	
	protected Element createAssociatedGroup(Document doc,ZalmerioGroup group) {
		Element elem = doc.createElement("AssociatedGroup");

		elem.setAttribute("name", group.getName());

		return elem;
	}
	
	protected Element createAdministeredGroup(Document doc,ZalmerioGroup group) {
		Element elem = doc.createElement("AdministeredGroup");

		elem.setAttribute("name", group.getName());

		return elem;
	}
	
	protected void saveGroups(){
		try {
			Element elem = createRepositoryElement();
			Document doc = elem.getOwnerDocument();
			
			// Only groups reachable from All through member links are written; a temporary group
			// is skipped together with everything below it. All groups are appended flat under
			// Repository, not nested.
			saveGroupTree(doc,elem,getGroup("All"));

			saveXml(doc, groupsFile);
			watcher.updateLastChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void saveGroupTree(Document doc,Element elem,ZalmerioGroup group) throws Exception{
		if (group.isTemporery()) {
			return;
		}
		
		Element e = getGroupConfiguration(doc,group);
		
		if (e != null) {
			elem.appendChild(e);
			
			for (Object obj:group.getMembers()) {
				if (obj instanceof ZalmerioGroup) {
					saveGroupTree(doc,elem,(ZalmerioGroup)obj);
				}
			}
		}
	}
	
	protected Element getGroupConfiguration(Document doc,ZalmerioGroup group) {
		Element elem = createConfiguratorElement(doc, group, "Group");
		
		updatePrincipalConfiguration(doc,elem, group);
		updateGroupMemberConfiguration(doc,elem, group);
		
		return elem;
	}
	
	
	protected void saveUsers(){
		try {
			Element elem = createRepositoryElement();
			Document doc = elem.getOwnerDocument();
			
			for (ZalmerioUser user:users.values()) {
				if (!user.isTemporery()) {
					Element e = getUserConfiguration(doc,user);
					if(e != null) {
						elem.appendChild(e);
					}
				}
			}
			
			saveXml(doc, usersFile);
			watcher.updateLastChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Element getUserConfiguration(Document doc,ZalmerioUser user) {
		Element elem = createConfiguratorElement(doc, user, "User");
		
		updatePrincipalConfiguration(doc,elem, user);
		updateGroupMemberConfiguration(doc,elem, user);
		updateUserConfiguration(doc,elem, user);
		
		return elem;
	}
	
	protected void updateUserConfiguration(Document doc,Element elem,ZalmerioUser user) {
		String name =  ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
		String passwd = usersPasswd.get(name);
		
		if (passwd != null) {
			elem.setAttribute("password", passwd);
		}
		
		if (user.getMailAddress() != null) {
			elem.setAttribute("mailAddress", user.getMailAddress());
		}
	}

	@Override
	public Collection<ZalmerioUser> getUsers() {
		return users.values();
	}

	@Override
	public ZalmerioUser getUser(String name) {
		// Every map is keyed by the lowercased name while ignoreCaseSensitive is true, and every
		// lookup lowercases the same way. The flag must therefore be set before load, and a null
		// name throws.
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		return users.get(name);
	}
	
	@Override
	public ZalmerioUser getUser(String username, CallbackHandler callbackHandler) throws Exception{
		return getUser(username);
	}

	@Override
	public Collection<ZalmerioGroup> getGroups() {
		return groups.values();
	}

	@Override
	public ZalmerioGroup getGroup(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		return groups.get(name);
	}

	@Override
	public Collection<ZalmerioPolicy> getPolicies() {
		return policies.values();
	}

	@Override
	public ZalmerioPolicy getPolicy(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		return policies.get(name);
	}

	protected void initUser(ZalmerioUser user) {
		if (user != null) {
			String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			users.put(name,user);
		}
	}
	
	@Override
	public synchronized void addUser(ZalmerioUser user) {
		if (user != null) {
			String name =  ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			users.put(name,user);
			
			if (!user.isTemporery()) {
				saveUsers();
			}
		}
	}
	
	@Override
	public synchronized void addUser(ZalmerioUser user,String password) {
		// A null or empty password adds nothing and saves nothing. The password is stored encoded
		// when an encoder is set.
		if (user != null && password != null && password.length() > 0) {
			String name =  ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
			users.put(name,user);
			
			if (passwordEncoder != null) {
				password = passwordEncoder.encode(password);
			}
			
			setUserPassword(name, password);
			
			saveUsers();
		}
	}

	@Override
	public synchronized void removeUser(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		ZalmerioUser user = getUser(name);
		
		if (user != null) {
			user.clearAllAssociatedGroups();
			user.clearAllAdministeredGroups();
			
			// The user is dropped from the maps only if clearing really emptied both group sets.
			// The users file is rewritten either way.
			if (user.getAssociatedGroups().isEmpty() && user.getAdministeredGroups().isEmpty()) {
				users.remove(name);
				usersPasswd.remove(name);
			}
			
			saveUsers();
		}
	}
	
	protected void setUserPassword(String username,String password) {
		username = ignoreCaseSensitive ? username.toLowerCase() : username;
		usersPasswd.put(username,password);
	}

	protected void initGroup(ZalmerioGroup group) {
		if (group != null) {
			String name = ignoreCaseSensitive ? group.getName().toLowerCase() : group.getName();
			groups.put(name,group);
		}
	}
	
	@Override
	public synchronized void addGroup(ZalmerioGroup group) {
		// Replacing a group with the same name first detaches the old instance from its members
		// and admins, then attaches the new one. Both files are rewritten because membership is
		// also stored on the user elements.
		ZalmerioGroup oldGroup = getGroup(group.getName());
		
		if (oldGroup != null) {
			clearGroupMembers(oldGroup);
			clearGroupAdmins(oldGroup);
		}
		
		updateGroupMembers(group);
		updateGroupAdmins(group);
		
		String name = ignoreCaseSensitive ? group.getName().toLowerCase() : group.getName();
		groups.put(name,group);
		saveGroups();
		saveUsers();
	}

	@Override
	public synchronized void removeGroup(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		ZalmerioGroup group = getGroup(name);
		
		if (group != null) {
			group.clearAllAssociatedGroups();
			group.clearAllAdministeredGroups();
			groups.remove(name);
			saveGroups();
			saveUsers();
		}
	}
	
	protected void updateGroupMembers(ZalmerioGroup group) {
		for (ZalmerioGroupMemberPrincipal member:group.getMembers()) {
			member.addAssociatedGroup(group,false);
		}
	}
	
	protected void clearGroupMembers(ZalmerioGroup group)  {
		// Iterates over a copy so removing the association can change the group's member list
		// during the loop.
		List<ZalmerioGroupMemberPrincipal> list = new ArrayList<ZalmerioGroupMemberPrincipal>(group.getMembers());
		
		for (ZalmerioGroupMemberPrincipal member:list) {
			member.removeAssociatedGroup(group.getName());
			
			if (member.getAssociatedGroups().size() == 0) {
				// A member left without any group falls back to All.
				member.addAssociatedGroup(getGroup("All"));
			}
		}
	}
	
	protected void updateGroupAdmins(ZalmerioGroup group) {
		for (ZalmerioGroupMemberPrincipal member:group.getAdmins()) {
			member.addAdministeredGroup(group,false);
		}
	}
	
	protected void clearGroupAdmins(ZalmerioGroup group) {
		List<ZalmerioGroupMemberPrincipal> list = new ArrayList<ZalmerioGroupMemberPrincipal>(group.getAdmins());
		
		for (ZalmerioGroupMemberPrincipal member:list) {
			member.removeAdministeredGroup(group.getName());
		}
	}
	
	protected void initPolicy(ZalmerioPolicy policy) {
		if (policy != null) {
			String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
			policies.put(name,policy);
		}
	}
	
	
	@Override
	public synchronized void addPolicy(ZalmerioPolicy policy) {
		// All three files are saved because group and user elements refer to policies by name.
		if (policy != null) {
			String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
			policies.put(name,policy);
			save();
		}
	}

	@Override
	public synchronized void removePolicy(String name) {
		name = ignoreCaseSensitive ? name.toLowerCase() : name;
		// The save also removes this policy from any group or user still holding it.
		policies.remove(name);
		save();
	}

	public boolean authenticate(String username,String passwd){
		username = ignoreCaseSensitive ? username.toLowerCase() : username;
		String userPasswd = getUserPassword(username);
		
		if (userPasswd != null && passwd != null) {
			// The stored value is already encoded (by addUser or as read from the file), so the
			// input is encoded and compared. This only matches if encode returns the same output
			// for the same input.
			if (passwordEncoder != null) {
				return passwordsEqual(userPasswd, passwordEncoder.encode(passwd));
			}
			
			return passwordsEqual(userPasswd, passwd);
		}
		
		return false;
	}
	
	private static boolean passwordsEqual(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// MessageDigest.isEqual compares the whole arrays instead of returning at the first
		// differing byte.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
	}
	
	protected String getUserPassword(String username) {
		return usersPasswd.get(username);
	}
	
	/**
	 * Inner class so that validation uses this realm's authenticate and getUser.
	 */
	public class ZalmerioUsersValidator implements Validator{
		String username,password;
		boolean isValidate = false;

		@Override
		public boolean validate(CallbackHandler callbackHandler){
			if (callbackHandler == null) {
				return false;
			}

			Callback[] callbacks = new Callback[2];

			callbacks[0] = new NameCallback("Username: ");
			callbacks[1] = new PasswordCallback("Password: ",false);

			// Reset so a failed callback does not leave the previous attempt's values. isValidate
			// keeps the last result for isValid.
			username = null;
			password = null;

			try {
				callbackHandler.handle(callbacks);
				username = ((NameCallback)callbacks[0]).getName();
				char[] password1 = ((PasswordCallback)callbacks[1]).getPassword();
				
				if (username == null || password1 == null) {
					return false;
				}
				
				password = new String(password1);
			} catch (IOException e) {
				return false;
			}catch (UnsupportedCallbackException e) {
				return false;
			}
			
			isValidate = authenticate(username, password);
			
			ZalmerioUser user = getUser(username);
			boolean isAdmin = (user != null && user.isAdmin());
			
			ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
			
			WebCallbackHandler webCallbackHandler = null;
			
			if (callbackHandler instanceof WebCallbackHandler) {
				webCallbackHandler = (WebCallbackHandler)callbackHandler;
				// The session limit is checked only for web logins with valid credentials and only
				// when a positive maximum is configured.
				if (isValidate && ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0) {
					HttpServletRequest request = webCallbackHandler.getRequest();

					if (request != null) {
						HttpSession session = request.getSession();
						if (session != null) {
							String address = request.getRemoteAddr();
							String host = request.getRemoteHost();
							
							if (address != null && address.length() > 0) {
								try {
									// Reverse lookup of the address. If it fails or yields an
									// empty name, the container's remote host is used instead.
									host = InetAddress.getByName(address).getHostName();
								}catch (Exception e) {
									log.error("Failed to get host name from ip " + address, e);
								}
							}
							
							if (host == null || host.length() == 0) {
								host = request.getRemoteHost();
							}
							
							boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin, address, host);
							// Reports the session limit rather than wrong credentials, because the
							// early return skips setWrongUserOrPassword.
							if (!userSessionAllowed) { // we can't open any more session for any user
								webCallbackHandler.setMaxUserSessionsExceeded();
								isValidate = false;
								return false;
							}
						}
					}
				}
			}
			
			
			

			if (!isValidate) {
				if (webCallbackHandler != null)
					webCallbackHandler.setWrongUserOrPassword();
			}
			
			return isValidate;
		}

		@Override
		public boolean isValid() {
			return isValidate;
		}		
	}

	@Override
	public Validator createValidator() {
		return new ZalmerioUsersValidator();
	}

	/**
	 * Only the in-memory maps are cleared. The files and the watcher are left as they are.
	 */
	@Override
	public void dispose() {
		users.clear();
		policies.clear();
		groups.clear();
		usersPasswd.clear();
	}
	
	@Override
	public synchronized boolean isRealmChanged(boolean doUpdate) {
		// Returns true even when the reload fails; the failure is only logged.
		if (watcher != null && watcher.isFileChanged(true)) {
			if (doUpdate) {
				try {
					load();
				}catch (Exception e) {
					log.error("Failed to reload realm", e);
				}
			}
			return true;
		}
		
		return false;
	}
}
