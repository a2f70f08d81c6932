/*
 * Checked exception that carries only a message about a plugin that failed to initialize.
 */
package zalmerio.eye.plugin;

public class PluginInitializeFailedException extends Exception {

	public PluginInitializeFailedException(String message) {
		super(message);
	}
}
