/*
 * Each look-up calls load, which returns the cached id-to-Verifier map unless the FileWatcher on
 * the directory reports a change; then it rebuilds the map from every .xml file and swaps it in
 * whole. A parent is found by a second look-up on parentId.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/** The monitors of conf/verifiers (one file each, Verifier element with id, name and parentId), re-read when changed. */
public class VerifierManager
{
	public static final String VERIFIERS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers";
	private static final VerifierManager instance = new VerifierManager();
	protected Map<String, Verifier> verifiers = new LinkedHashMap<>();
	protected FileWatcher watcher = null;

	public static VerifierManager getInstance()
	{
		return instance;
	}

	protected synchronized Map<String, Verifier> load()
	{
		// The first call finds no watcher and so always reads the directory.
		if(watcher != null && !watcher.isFileChanged(true)) return verifiers;
		if(watcher == null) watcher = new FileWatcher(new File(VERIFIERS_DIR));
		Map<String, Verifier> map = new LinkedHashMap<>();
		// listFiles gives null when the directory is missing; the loop condition turns that into
		// an empty map.
		File[] files = new File(VERIFIERS_DIR).listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
		for(int i = 0; files != null && i < files.length; i++)
		{
			try
			{
				Element e = XMLUtil.getElementByTagName(XMLUtil.parseXML(files[i].getAbsolutePath()).getDocumentElement(), "Verifier");
				// Files without a Verifier element are skipped; a file that fails to parse throws
				// from parseXML and is logged and skipped by the catch.
				if(e == null) continue;
				Verifier v = new Verifier();
				v.setId(e.getAttribute("id"));
				v.setName(e.getAttribute("name"));
				// XMLUtil makes a missing parentId null, which ends getParentVerifier's look-up,
				// whereas a missing id or name becomes an empty string.
				v.setParentId(XMLUtil.getAttribute(e, "parentId", null));
				// A later file with the same id replaces the earlier entry, which keeps its first
				// position in the map.
				map.put(v.getId(), v);
			}
			catch(Exception e)
			{
				Logger.getLogger(VerifierManager.class).error("Failed to read monitor " + files[i], e);
			}
		}
		verifiers = map;
		return verifiers;
	}

	public ZalmerioNode getVerfierFromId(String id)
	{
		return load().get(id);
	}

	public ZalmerioNode getParentVerifier(String id)
	{
		Verifier v = load().get(id);
		// Calls load twice, so a change between the calls can resolve the parent from the newer
		// map.
		return v == null || v.getParentId() == null ? null : load().get(v.getParentId());
	}

	/** Monitors keep no permissions of their own: everyone may edit them. */
	public ModuleMemberPermissions getVerifierPermissions(String id)
	{
		return null;
	}
}
