/*
 * Turns configured system-info properties into display entries on a properties unit.
 * addZalmeRioEnv treats the property value as a selector. Known keywords resolve to runtime facts
 * such as locale, charset, build data, memory or master status. Any other value is looked up as a
 * property or environment variable name. addPropertyWithConfig then drops null or empty values and
 * applies per-key and per-value overrides from the inherited config. It also checks optional
 * conditions before the entry is built and added.
 */
package zalmerio.eye.system.monitor.global;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfoProperties;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemProperty;
import zalmerio.eye.system.monitor.ZalmeRioSystemHealthMonitor;
import zalmerio.eye.util.ZalmerioUtil;

abstract public class ZalmeRioSystemHealthDefaultGlobalMonitor extends ZalmeRioSystemHealthMonitor {

	/**
	 * The configured value is a keyword, not the final text, and it is replaced by the resolved
	 * result. A null value would fail on the first equals call.
	 */
	public void addZalmeRioEnv(SystemHealthRepositorySystemInfoProperties unit, SystemHealthPropertyConfiguration property) {

		String key = property.getKey();
		String value = property.getValue();
		String name = property.getDisplayName();

		if (value.equals("locale")) {
			value = Locale.getDefault().getDisplayName() + " (" + Locale.getDefault() + ")";
		} else if (value.equals("timezone")) {
			value = TimeZone.getDefault().getDisplayName() + " (" + TimeZone.getDefault().getID() + ")";
		} else if (value.equals("charset")) {

			value = Charset.defaultCharset().displayName() + " (" + Charset.defaultCharset().toString() + ")";

		} else if (value.equals("version")) {
			value=Configuration.getVersion();
		
		} else if (value.equals("instalationType")) {
			value = Configuration.isWar() ? "war" : "standalone";
		} else if (value.equals("buildNumber")) {
			value=Configuration.getInstance().getBuildNumber();
		} else if (value.equals("buildVersion")) {
			value=Configuration.getInstance().getBuildVersion();
		} else if (value.equals("fullBuildVersion")) {
			value=Configuration.getInstance().getFullBuildVersion();	
	
		} else if (value.equals("installBuildNumber")) {
			value=Configuration.getInnerBuildNumber();
		} else if (value.equals("installBuildVersion")) {
			value=Configuration.getInnerBuildVersion();
		} else if (value.equals("installFullBuildVersion")) {
			value=Configuration.getFullInnerBuildVersion();
	
		} else if (value.equals("zalmerioRootPath")) {
			value = Configuration.ZALMERIO_ROOT_PATH;			
		} else if (value.equals("machineName")) {
			value = Configuration.getMachineName();	
		} else if (value.equals("machineNameUid")) {			
			value = Configuration.getMachineNameUid();	
		} else if (value.equals("master")) {
			value = Configuration.getInstance().isMaster() ? "Master" : "Not Master";
		} else if (value.equals("processors")) {
			value = String.valueOf(Configuration.getInstance().getAvailableProcessors());
		} else if (value.equals("maxMemory")) {
			value = ZalmerioUtil.formatSize(Runtime.getRuntime().maxMemory());
		} else if (value.equals("machineMaxMemory")) {
			// A null result means this entry is never shown, because addPropertyWithConfig skips
			// null or empty values.
			value=null;			
		} else if (value.equals("avilableVersion")) {
			// The available-version check is on unless the property turns it off.
			boolean checkAvilableVersion = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.checkAvilableVersion", true);
			
			if(checkAvilableVersion){
				value=Configuration.getInstance().getAvailableVersion();
				// No known version shows as N/A, while the literal ignore suppresses the entry.
				if(value==null){
					value="N/A";
				}else if(value.equals("ignore")){
					value=null;
				}
			}else{
				value=null;
			}
		} else {

			// The first non-null result wins, in this order: JVM system property, configuration
			// system properties, properties manager, then environment variable. If all are null,
			// the entry is dropped.
			String str=System.getProperty(value);
			if(str==null){
				str=Configuration.getInstance().getSystemProperties().getProperty(value);
			}
			
			if(str==null){
				str=Configuration.getInstance().getPropertiesManager().getProperty(value);
			}
			
			if(str==null){
				str = System.getenv(value);
			}
			
			
			value=str;
		}

		addProperty(unit, key, value, name);

	}

	/**
	 * Passes an empty remark and severity -1 as defaults, which per-value config entries may
	 * override.
	 */
	public void addProperty(SystemHealthRepositorySystemInfoProperties unit, String key, String value, String name) {
	

		addPropertyWithConfig(unit, key, value, name, "", -1);

	}

	public void addPropertyWithConfig(SystemHealthRepositorySystemInfoProperties unit, String key, String value, String name, String remark, int severity) {

		if (value != null && value.length() > 0) {

			// Name precedence is the configured key.displayName, then the caller's name, then the
			// key itself.
			String displayName = config.getProperty(key + ".displayName", null);

			if (displayName != null && displayName.length() > 0) {
				name = displayName;
			}
			if (name == null || name.length() == 0) {
				name = key;
			}

			// Per-value settings are keyed by the key plus the raw value. For key k and value v,
			// this reads k.v.displayName, k.v.remark, k.v.conditions and k.v.severity.
			String keyVal = (key + "." + value);
			String displayValueName = config.getProperty(keyVal + ".displayName");
			remark = config.getProperty(keyVal + ".remark", remark);

			String conditions = config.getProperty(keyVal + ".conditions", "");
			severity = config.getPropertyAsInt(keyVal + ".severity", severity);

			// The display-name swap happens after every k.v lookup, so those lookups always use
			// the raw value.
			if (displayValueName != null && displayValueName.length() > 0) {
				value = displayValueName;
			}

			// A non-empty condition that does not hold omits the property entirely.
			if (conditions != null && conditions.length() > 0 && !SystemHealthHelper.checkCondition(conditions))// check if met conditions
			{
				return;
			}

			// The summary flag is read per key, not per value, and defaults to hidden.
			boolean showInSummary = config.getPropertyAsBoolean(key + ".summary", false);

			addProperty(unit, key, name, value, remark, severity, showInSummary);

		}
	}

	/**
	 * The parameter order here is name then value, unlike the four-argument overload, which takes
	 * value then name.
	 */
	public void addProperty(SystemHealthRepositorySystemInfoProperties unit, String key, String name, String value, String remark, int severity, boolean summaryVisible) {

		SystemHealthRepositorySystemProperty prop = new SystemHealthRepositorySystemProperty(key, name, value);
		prop.setRemark(remark);
		prop.setSeverity(severity);
		prop.setShowInSummary(summaryVisible);

		unit.addProperty(prop);
	}

}
