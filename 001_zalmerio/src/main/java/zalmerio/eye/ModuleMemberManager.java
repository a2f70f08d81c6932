/*
 * Keeps an index of the logs tree in two maps: modules by id, and each member id to the module
 * that lists it. load() rebuilds both maps from every XML file in the modules directory, but only
 * when forced, on the first call, or when the file watcher reports a change. Otherwise it returns
 * the cached map. Every lookup first calls load, so changed files are seen on the next access. The
 * method also lists the log definition files of the logs configuration directory.
 */
package zalmerio.eye;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/** The index of the logs tree: modules of conf/modules and log files of conf/logsconf, re-read when they change. */
public class ModuleMemberManager
{
	private static Logger log = Logger.getLogger(ModuleMemberManager.class);

	public long lastAccess = -1;
	protected Map<String, Module> modules = null;
	protected Map<String, Module> parents = new HashMap<>();
	protected FileWatcher watcher = null;

	protected synchronized Map<String, Module> load(boolean force)
	{
		// This is stamped on every call, cached or not, so it records the last use of the index
		// rather than the last reload.
		lastAccess = System.currentTimeMillis();
		// The watcher is created on first use, and its first check sets the baseline for later
		// change checks.
		if(watcher == null) watcher = new FileWatcher(new File(SiteManagment.MODULES_CONF_DIR));
		if(modules != null && !force && !watcher.isFileChanged(true)) return modules;
		// The new maps are filled aside and swapped in together at the end, so a failure part way
		// through never leaves half-filled maps in place.
		Map<String, Module> map = new HashMap<>();
		Map<String, Module> parentMap = new HashMap<>();
		for(File f : getAllModulesFiles())
		{
			try
			{
				Element elem = XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement();
				Module module = new Module();
				module.setConfiguration(elem);
				map.put(module.getId(), module);
				// Only direct members are mapped to their parent. A member listed by two modules
				// keeps whichever file was read last, since put overwrites.
				for(Object m : module.getModuleMembers()) parentMap.put(((ModuleMember)m).getId(), module);
			}
			catch(Exception e)
			{
				// A file that fails to parse is logged and left out, so its module and its
				// members' parents vanish until the file is fixed.
				log.error("Failed to load module " + f, e);
			}
		}
		modules = map;
		parents = parentMap;
		return modules;
	}

	public void quickUpdatedModuleListSynced()
	{
		load(false);
	}

	public void refreshModules()
	{
		load(true);
	}

	public Module[] getAllModules(boolean force)
	{
		return load(force).values().toArray(new Module[0]);
	}

	public Module getModuleFromId(String id, boolean force) throws IOException
	{
		return load(force).get(id);
	}

	public Module getParent(String id, boolean force)
	{
		load(force);
		return parents.get(id);
	}

	public ModuleMember getModuleMemberFromId(String id)
	{
		Map<String, Module> map = load(false);
		// Module ids are tried first; a log member is then found through its parent, which is
		// needed because only modules are indexed by id.
		if(map.containsKey(id)) return map.get(id);
		Module parent = parents.get(id);
		return parent == null ? null : parent.getMember(id);
	}

	public boolean isPermissionsUsed()
	{
		// This is true as soon as any one module carries permissions; members that are not modules
		// are not checked.
		for(Module m : load(false).values()) if(m.getPermissions() != null) return true;
		return false;
	}

	public File[] getAllModulesFiles()
	{
		return listXml(new File(SiteManagment.MODULES_CONF_DIR));
	}

	/** The log definition files (conf/logsconf, storage sub directories too); only those changed after lastModified when useQuick. */
	public File[] getAllLogsFiles(Object filter, boolean useQuick, long lastModified)
	{
		List<File> result = new ArrayList<>();
		File dir = new File(SiteManagment.LOGS_CONF_DIR);
		List<File> dirs = new ArrayList<>();
		dirs.add(dir);
		// Only one level of sub directories (storage directories) is searched; deeper directories
		// are ignored.
		File[] subs = dir.listFiles(File::isDirectory);
		for(int i = 0; subs != null && i < subs.length; i++) dirs.add(subs[i]);
		for(File d : dirs)
			for(File f : listXml(d))
				if(!useQuick || f.lastModified() > lastModified) result.add(f);
		return result.toArray(new File[0]);
	}

	protected static File[] listXml(File dir)
	{
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
		// listFiles gives null for a missing or unreadable directory; it becomes an empty array so
		// callers can loop without a check.
		return files == null ? new File[0] : files;
	}
}
