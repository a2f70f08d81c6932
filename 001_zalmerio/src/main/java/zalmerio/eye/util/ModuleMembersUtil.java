package zalmerio.eye.util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;

/** Helpers on lists of module and log ids (application tags). */
public class ModuleMembersUtil
{
	/** The modules of the list that exist (all of them when existingOnly is false). */
	public static String[] updateModules(String[] modules, boolean existingOnly)
	{
		// null stays null. Without existingOnly the same array is returned, not a copy.
		if(modules == null || !existingOnly) return modules;
		// Keeps first-seen order and drops duplicates.
		Set<String> result = new LinkedHashSet<>();
		for(String id : modules)
		{
			try
			{
				// A module that fails to load is left out, like one that does not exist.
				if(SiteManagment.getInstance().getModuleFromId(id) != null) result.add(id);
			}
			catch(IOException e)
			{
			}
		}
		return result.toArray(new String[0]);
	}

	/** The logs of the list, and when deep the logs under the modules of the list too. */
	public static String[] updateLogs(String[] modules, String[] logs, boolean deep)
	{
		Set<String> result = new LinkedHashSet<>();
		if(logs != null) for(String id : logs) result.add(id);
		// Modules are looked at only when deep; a missing or failing module adds nothing.
		for(int i = 0; deep && modules != null && i < modules.length; i++)
		{
			try
			{
				Module module = SiteManagment.getInstance().getModuleFromId(modules[i]);
				if(module == null) continue;
				// Only children of type "Log" are added, merged without duplicates into the given
				// logs.
				for(Object m : module.getAllChildren(null, true))
					if("Log".equals(((ModuleMember)m).getType())) result.add(((ModuleMember)m).getId());
			}
			catch(IOException e)
			{
			}
		}
		return result.toArray(new String[0]);
	}
}
