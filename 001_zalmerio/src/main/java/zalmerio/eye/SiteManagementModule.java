package zalmerio.eye;

import java.util.Map;

/** A module of the site started by name from conf/general/managmentModules.json (classKey and its parameters). */
public interface SiteManagementModule
{
	public String getName();

	/**
	 * Receives the parameters of the module's json entry.
	 */
	public void setParams(Map<String, Object> params);

	public void init();
}
