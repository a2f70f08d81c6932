package zalmerio.eye.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.json.simple.parser.JSONParser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON helpers. */
public class JSONUtil
{
	/**
	 * One shared mapper; an ObjectMapper can be used from several threads once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The JSON text as json-simple objects (JSONObject, JSONArray, String, Number, Boolean), or null if not JSON. */
	public static Object objectify(String json)
	{
		try
		{
			// A new parser per call. Any failure, null text included, gives null.
			return new JSONParser().parse(json);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** The object as JSON text. */
	public static String stringify(Object obj)
	{
		try
		{
			return MAPPER.writeValueAsString(obj);
		}
		catch(JsonProcessingException e)
		{
			// Serialization failures are rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	/** The file's JSON read as the given type with the given mapper. */
	public static <T> T readFromFile(JavaType type, String path, ObjectMapper mapper)
	{
		try
		{
			// IO and parse failures are rethrown unchecked.
			return mapper.readValue(new File(path), type);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** The file's JSON read as the given class, or null if it cannot be read. */
	public static Object parseJSON(Class<?> type, String path)
	{
		try
		{
			return MAPPER.readValue(new File(path), type);
		}
		catch(IOException e)
		{
			// A missing file, bad JSON or a mismatched type all give null.
			return null;
		}
	}

	/** Writes the object as JSON to the file. */
	public static void writeObjectToJsonFile(Object obj, String path)
	{
		try
		{
			MAPPER.writeValue(new File(path), obj);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
