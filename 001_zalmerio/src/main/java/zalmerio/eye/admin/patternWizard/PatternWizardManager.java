package zalmerio.eye.admin.patternWizard;

/** The pattern wizard: suggests record patterns for log files (created in the background at start). */
public class PatternWizardManager
{
	private static PatternWizardManager instance = null;

	/**
	 * Synchronized, so concurrent first calls create a single instance.
	 */
	public static synchronized PatternWizardManager getInstance()
	{
		if(instance == null) instance = new PatternWizardManager();
		return instance;
	}
}
