/*
 * Parses one module file's Module element into this node and answers questions about its members.
 * setConfiguration builds the direct member list, creating a Module for each member typed "Module"
 * and a plain ModuleMember for the rest. A nested Module built this way holds only its own
 * ModuleMember element. The deep queries therefore reach a sub module's members through
 * SiteManagment.getModuleFromId, which loads the sub module's own file. Visibility filtering by
 * UserContext is applied at every level of that walk.
 */
package zalmerio.eye;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * A module (folder) of the logs tree, read from conf/modules/&lt;id&gt;.xml: a Module element (id, name) with a
 * ModuleMember child per log or sub module; sub modules are modules of their own files.
 */
public class Module extends ModuleMember
{
	protected List<ModuleMember> members = new ArrayList<>();

	public Module()
	{
		type = "Module";
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// The superclass reads type from the attribute, which defaults to "Log", so the type is
		// set back to "Module" after it.
		type = "Module";
		// The list is rebuilt so that configuring the same object twice does not keep the members
		// of the earlier element.
		members = new ArrayList<>();
		for(Element e : XMLUtil.getChildsElementsByTagName(elem, "ModuleMember"))
		{
			// Only the type attribute picks the class; a member typed "Module" here has no members
			// until its own file is loaded.
			ModuleMember member = "Module".equals(e.getAttribute("type")) ? new Module() : new ModuleMember();
			member.setConfiguration(e);
			members.add(member);
		}
	}

	public List getModuleMembers()
	{
		return members;
	}

	public List getModuleMembers(UserContext userContext)
	{
		List<ModuleMember> result = new ArrayList<>();
		// A null context skips the visibility check and returns every direct member.
		for(ModuleMember m : members) if(userContext == null || userContext.isModuleMemberVisible(m.getId())) result.add(m);
		return result;
	}

	public boolean isChild(String id)
	{
		return getMember(id) != null;
	}

	public ModuleMember getMember(String id)
	{
		for(ModuleMember m : members) if(m.getId().equals(id)) return m;
		return null;
	}

	public ModuleMember getMemberByName(String name)
	{
		return getMemberByName(name, false);
	}

	public ModuleMember getMemberByName(String name, boolean ignoreCase)
	{
		for(ModuleMember m : members) if(ignoreCase ? m.getName().equalsIgnoreCase(name) : m.getName().equals(name)) return m;
		return null;
	}

	/** The members under this module, sub modules' members too when deep. */
	public HashSet getAllChildren(UserContext userContext, boolean deep)
	{
		HashSet<ModuleMember> result = new HashSet<>();
		for(ModuleMember m : (List<ModuleMember>)getModuleMembers(userContext))
		{
			result.add(m);
			// Members that are not typed "Module", or whose module file cannot be loaded, add only
			// themselves.
			Module sub = deep ? subModule(m) : null;
			if(sub != null) result.addAll(sub.getAllChildren(userContext, true));
		}
		return result;
	}

	/** Adds the ids of all members under this module to the set. */
	public void addDeepChildsSet(UserContext userContext, Set set)
	{
		for(Object m : getAllChildren(userContext, true)) set.add(((ModuleMember)m).getId());
	}

	public boolean isDescendant(String id)
	{
		Set<String> ids = new HashSet<>();
		// A null context lists all descendants, whatever their visibility.
		addDeepChildsSet(null, ids);
		return ids.contains(id);
	}

	public static int getChildrenCount(String id, boolean deep)
	{
		try
		{
			Module module = SiteManagment.getInstance().getModuleFromId(id);
			// An unknown id counts 0; deep counts every visible member under it, while shallow
			// counts only direct members.
			return module == null ? 0 : deep ? module.getAllChildren(null, true).size() : module.getModuleMembers().size();
		}
		catch(IOException e)
		{
			// A failed module load counts as 0 rather than failing the caller.
			return 0;
		}
	}

	protected Module subModule(ModuleMember m)
	{
		// Only members typed "Module" are looked up, so a log member never triggers a module file
		// load.
		if(!"Module".equals(m.getType())) return null;
		try
		{
			return SiteManagment.getInstance().getModuleFromId(m.getId());
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
