package zalmerio.eye.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import zalmerio.config.Configuration;

/** The texts of the system messages, by id, from conf/general/systemMessages.properties; ${KEY} marks a value. */
public class SystemMessagesConfig
{
	public static final String MESSAGES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/systemMessages.properties";
	protected final Properties texts = new Properties();

	public SystemMessagesConfig()
	{
		File f = new File(MESSAGES_FILE);
		// Without the file the texts stay empty, and every lookup returns null.
		if(!f.isFile()) return;
		try(InputStream in = new FileInputStream(f))
		{
			texts.load(in);
		}
		catch(Exception e)
		{
			// A read error is only logged; the config is still created.
			org.apache.log4j.Logger.getLogger(SystemMessagesConfig.class).error("Failed to read " + f, e);
		}
	}

	/** The message of this id with its ${KEY}s replaced by the values; null when no text has the id. */
	public SystemMessage getSystemMessage(String id, String[] keys, String[] values, String link)
	{
		String text = texts.getProperty(id);
		if(text == null) return null;
		// Each key replaces every occurrence of ${key} with the value at the same index; values
		// needs at least as many entries as keys. For example, "Node ${N} down" with key N and
		// value 3 gives "Node 3 down".
		for(int i = 0; keys != null && i < keys.length; i++) text = text.replace("${" + keys[i] + "}", values[i]);
		return new SystemMessage(id, text, link);
	}
}
