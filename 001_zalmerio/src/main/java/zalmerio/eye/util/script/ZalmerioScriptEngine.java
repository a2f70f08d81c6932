/*
 * Lazily creates one shared instance under the class lock; its factory list comes from a
 * ScriptEngineManager at construction, so engines added to the classpath later are not seen.
 */
package zalmerio.eye.util.script;

import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/** The script engines of the server (JSR 223), found once at start. */
public class ZalmerioScriptEngine
{
	private static ZalmerioScriptEngine instance = null;

	public static synchronized ZalmerioScriptEngine getInstance()
	{
		if(instance == null) instance = new ZalmerioScriptEngine();
		return instance;
	}

	protected final List<ScriptEngineFactory> factories = new ScriptEngineManager().getEngineFactories();

	public List<ScriptEngineFactory> getFactories()
	{
		return factories;
	}
}
