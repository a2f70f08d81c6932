package zalmerio.eye.site.startup;

import java.io.File;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

/**
 * Finds the applications of this machine that the start-up wizards know (the wizard's detection path exists) and
 * records the configuration of the selected ones in the status; CPU limits bound the dashboard, index and report work.
 */
@Getter
@Setter
public class StartupViewHelper
{
	protected final UserContext userContext;
	protected StartupViewHelperStatus startupViewHelperStatus = new StartupViewHelperStatus();
	/**
	 * The three CPU limits stay -1 until a limit is set.
	 */
	protected double dashboardCpuLimit = -1;
	protected double indexCpuLimit = -1;
	protected double reportsCpuLimit = -1;
	protected int numberOfSelectedLocalApps = 0;
	protected final ArrayList<StartupApplication> localApps = new ArrayList<>();

	public StartupViewHelper(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public void detectLocalApps(UserContext context, WizardInfo[] wizards)
	{
		// Each detection starts from an empty list, so detecting again does not add the same
		// application twice.
		localApps.clear();
		// A null wizards array detects nothing, and the status then reports 0 local applications.
		for(int i = 0; wizards != null && i < wizards.length; i++)
		{
			String path = wizards[i].getDetectPath();
			// A wizard with no detection path is never counted as found, even if it would match.
			if(path != null && new File(path).exists()) localApps.add(new StartupApplication(wizards[i]));
		}
		startupViewHelperStatus.addStatus(new JobStatus("Detected " + localApps.size() + " local applications"));
	}

	/** Whether the application is already tagged (meta data of the application id exist). */
	public boolean isAppMetaDataExists(StartupApplication app, UserContext context)
	{
		// Any non-null result counts as tagged, even an empty collection of ids.
		return SiteManagment.getInstance().getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(app.getWizard().getId(), "Log") != null;
	}

	public void createConf(UserContext context)
	{
		// Only selected applications get a status, one each, in the order they were detected.
		for(StartupApplication app : localApps)
			if(app.isSelected()) startupViewHelperStatus.addStatus(new JobStatus("Configuration of " + app.getName() + " from wizard " + app.getWizard().getFile()));
	}
}
