package zalmerio.eye.plugin;

import org.apache.log4j.Logger;

import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;

/**
 * The host's logger given to plugins: the program's log4j logger of the plugin class.
 */
public class PluginLogger implements ZalmeRioLogger {

	private final Logger log;

	/**
	 * Each call goes straight to log4j, so the levels and appenders configured for the plugin
	 * class's name apply.
	 */
	public PluginLogger(Class<?> clazz) {
		this.log = Logger.getLogger(clazz);
	}

	public void error(String message, Throwable e) {
		log.error(message, e);
	}

	public void error(String message) {
		log.error(message);
	}

	public void warn(String message, Throwable e) {
		log.warn(message, e);
	}

	public void warn(String message) {
		log.warn(message);
	}

	public void info(String message, Throwable e) {
		log.info(message, e);
	}

	public void info(String message) {
		log.info(message);
	}

	public void debug(String message, Throwable e) {
		log.debug(message, e);
	}

	public void debug(String message) {
		log.debug(message);
	}
}
