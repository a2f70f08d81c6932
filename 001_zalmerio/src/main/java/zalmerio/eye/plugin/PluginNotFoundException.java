package zalmerio.eye.plugin;

/**
 * Thrown when no loaded plugin or subpart matches a key, or a subpart cannot be created.
 */
public class PluginNotFoundException extends Exception {

	public PluginNotFoundException(String message) {
		super(message);
	}
}
