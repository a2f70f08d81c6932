/*
 * Writes a reference as a plain JSON string of its id, so AssetRefDeserializer reads it back as a
 * reference with the same id.
 */
package zalmerio.common.assets;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/** Writes an asset reference as its id. */
public class AssetRefSerializer extends JsonSerializer<AssetRef<?>>
{
	@Override
	public void serialize(AssetRef<?> ref, JsonGenerator gen, SerializerProvider serializers) throws IOException
	{
		gen.writeString(ref.id());
	}
}
