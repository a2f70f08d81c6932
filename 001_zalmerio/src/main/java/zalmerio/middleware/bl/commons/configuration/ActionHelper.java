package zalmerio.middleware.bl.commons.configuration;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;

/** Loads the UI actions kept as JSON under the program root's conf/middleware. */
public class ActionHelper
{
	public static final String ACTIONS_DIR = "conf/middleware/";

	/** The actions of a JSON array file (path relative to conf/middleware). */
	public static Action[] loadActionGroupFromSingleFile(String path) throws IOException
	{
		// The root path is joined as a plain string, so it has to end with a separator.
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + ACTIONS_DIR, path);
		// Unknown JSON properties are ignored; a missing file throws an IOException.
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(file, Action[].class);
	}
}
