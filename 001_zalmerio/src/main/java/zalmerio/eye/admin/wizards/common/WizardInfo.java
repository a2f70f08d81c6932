package zalmerio.eye.admin.wizards.common;

import lombok.Getter;
import lombok.Setter;

/** A wizard of conf/wizards: id, name, whether it runs at start-up and the path whose existence detects its application. */
@Getter
@Setter
public class WizardInfo
{
	protected String id;
	protected String name;
	protected boolean startup;
	/**
	 * Null when the wizard file has no detectPath attribute.
	 */
	protected String detectPath;
	protected String file;
}
