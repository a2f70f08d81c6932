/*
 * Serializes through its own shared ObjectMapper: the value is first turned into a tree, and the
 * tree is then written to the caller's generator.
 */
package zalmerio.middleware.bl.search.pojo.customjackson;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;

/** Writes a value as JSON without its null and empty properties. */
public class MinimizedJsonSerializer extends JsonSerializer<Object>
{
	/**
	 * NON_EMPTY drops nulls and empty strings, collections, maps and arrays, so
	 * {a:null,b:"",c:"x"} is written as {"c":"x"}. Without FAIL_ON_EMPTY_BEANS, a bean with no
	 * properties is written as {} instead of throwing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	@Override
	public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException
	{
		// The given SerializerProvider is not used, so the calling mapper's settings do not apply
		// to the value.
		gen.writeTree(MAPPER.valueToTree(value));
	}
}
