/*
 * Maps listener record values through a table read at init: the defaults file is loaded first and
 * the user mapping file second, so a key in both takes the user file's value, and only then is the
 * extraction marked initialized. extractCurrentData looks each value up in that table, and clone
 * gives each copy its own table.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;

/**
 * Maps a value to another by a key=value file under the root: the defaults file, overridden by the (user) mapping
 * file. A value with no mapping is kept as is.
 */
@Getter
@Setter
public class GeneralListenerRecordHandlerExtractionMapping extends GeneralListenerRecordHandlerExtractionCustom
{
	protected String mappingPath;
	protected String defaultsMappingPath;
	protected Properties mapping = new Properties();

	@Override
	public void init(GeneralListenerRecordHandlerInfoInitRequest request)
	{
		// The table is built fresh and swapped in whole, so calling init again drops keys that are
		// no longer in either file.
		Properties p = new Properties();
		load(p, request.getRootPath(), defaultsMappingPath);
		load(p, request.getRootPath(), mappingPath);
		mapping = p;
		super.init(request);
	}

	/**
	 * A null path, or one that is not a regular file under root, adds nothing; a read failure is
	 * logged rather than thrown, so init goes on.
	 */
	protected void load(Properties p, String root, String path)
	{
		if(path == null) return;
		File f = new File(root, path);
		if(!f.isFile()) return;
		try(InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		catch(Exception e)
		{
			log.error("Failed to read mapping " + f, e);
		}
	}

	@Override
	public String extractCurrentData(GeneralListenerHandlerData data, String value)
	{
		return value == null ? null : mapping.getProperty(value, value);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		GeneralListenerRecordHandlerExtractionMapping result = (GeneralListenerRecordHandlerExtractionMapping)super.clone();
		// Copies the table so a clone and its source do not share one Properties object.
		result.mapping = (Properties)mapping.clone();
		return result;
	}
}
