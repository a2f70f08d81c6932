package zalmerio.eye.template;

/** The templates (of logs, dashboards) under conf/templates. */
public class TemplateManager
{
	/**
	 * Ends with a slash, so template file names are appended directly.
	 */
	public static final String TEMPLATES_DIR = zalmerio.config.Configuration.ZALMERIO_ROOT_PATH + "conf/templates/";
}
