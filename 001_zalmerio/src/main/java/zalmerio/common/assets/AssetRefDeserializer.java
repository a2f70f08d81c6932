/*
 * Turns the JSON string at the parser's current position back into an AssetRef, matching
 * AssetRefSerializer, which writes a reference as its bare id.
 */
package zalmerio.common.assets;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/** Reads an asset reference from its id. */
public class AssetRefDeserializer extends JsonDeserializer<AssetRef<?>>
{
	@Override
	public AssetRef<?> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException
	{
		return new AssetRef<>(parser.getValueAsString());
	}
}
