package zalmerio.config;

import org.w3c.dom.Element;

/** Upgrades configuration and log definitions written by older versions (class named in Zalmerio.xml, DataUpgrade). */
public interface DataUpgradeModel
{
	/**
	 * Tells from the Zalmerio.xml element whether an upgrade is due; doUpdate performs it.
	 */
	public boolean checkForUpdate(Element zalmerioElement);

	public void doUpdate(Element zalmerioElement, String fileName) throws Exception;

	public void upgradeBasicConfiguration(Element zalmerioElem);

	public void upgradeEndConfiguration(Element zalmerioElem);
}
