package zalmerio.eye.plugin;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;
import com.zalmerio.plugins.common.interfaces.services.system.SysInfoService;
import com.zalmerio.plugins.common.interfaces.services.system.SysUtilService;

import zalmerio.config.Configuration;

/**
 * The services the host gives to plugin subparts: logger, HTTP, encryption, system info and placeholders.
 */
public class PluginServiceManager implements ServiceManager, SysInfoService, SysUtilService {

	/**
	 * Matches ${name}, where name is any text without '}'. For example, "${a}/x" yields the name
	 * a.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private final ZalmeRioEncryptionService encryptionService;

	public PluginServiceManager(File keyFile) {
		// One encryption service is shared by all subparts, while the logger and HTTP service are
		// new on each call.
		this.encryptionService = new PluginEncryptionService(keyFile);
	}

	@Override
	public ZalmeRioLogger getLogger(Class clazz) {
		return new PluginLogger(clazz);
	}

	@Override
	public ZalmeRioHttpService getZalmerioHttpSerivce() {
		return new PluginHttpServiceImpl();
	}

	@Override
	public ZalmeRioEncryptionService getZalmeRioEncryptionService() {
		return encryptionService;
	}

	@Override
	public SysInfoService getSystemInfoService() {
		// This object provides both system services itself.
		return this;
	}

	@Override
	public SysUtilService getSystemUtilService() {
		return this;
	}

	@Override
	public String getWebBaseUrl(boolean http) {
		return Configuration.getInstance().getUINodeBaseUrl(false, true);
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return Configuration.getInstance().getPropertiesManager().getProperty(key, defaultValue);
	}

	/** ${zalmerio.root.path} and the program's properties / system properties. */
	@Override
	public String replaceWithSystemPlaceholders(String input) {
		Matcher m = PLACEHOLDER.matcher(input);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			// Lookup order is the root path for the home property, then a system property, then a
			// program property. An unknown name keeps its ${...} text.
			String value = Configuration.HOME_PROPERTY.equals(name) ? Configuration.ZALMERIO_ROOT_PATH
					: System.getProperty(name, getProperty(name, m.group()));
			// quoteReplacement keeps $ and \ in values literal instead of reading them as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public String replacePlaceholders(String input, Map<String, String> map) {
		Matcher m = PLACEHOLDER.matcher(input);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = map.get(m.group(1));
			// Names missing from the map keep their placeholder text.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
