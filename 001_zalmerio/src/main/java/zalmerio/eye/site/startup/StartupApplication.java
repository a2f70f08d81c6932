package zalmerio.eye.site.startup;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.admin.wizards.common.WizardInfo;

/** An application found on this machine at start-up, by the wizard that detects it; selected to be configured. */
@Getter
@Setter
public class StartupApplication
{
	protected final WizardInfo wizard;
	/**
	 * Starts unselected; only the applications the user selects get a configuration status in
	 * createConf.
	 */
	protected boolean selected = false;

	public StartupApplication(WizardInfo wizard)
	{
		this.wizard = wizard;
	}

	public String getName()
	{
		return wizard.getName();
	}
}
