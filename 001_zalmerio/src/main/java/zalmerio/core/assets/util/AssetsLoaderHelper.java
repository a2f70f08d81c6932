/*
 * A singleton registry mapping implName to class, with a cached shared JSON mapper. Every mapper
 * gets a mixin on Asset that makes "implName" a visible type id, falls back to the base type and
 * ignores unknown properties, and each registered implementation becomes a named subtype.
 * registerClass drops the cached mapper so that the next getGlobalJsonMapper rebuilds it with the
 * new name.
 */
package zalmerio.core.assets.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCollection;

/**
 * Knows the asset implementations by name: an asset's JSON names its implementation in "implName", and the mappers
 * made here read an Asset as the class registered under that name.
 */
public class AssetsLoaderHelper
{
	private static final AssetsLoaderHelper instance = new AssetsLoaderHelper();

	protected final Map<String, Class<?>> implementations = new ConcurrentHashMap<>();
	protected volatile JsonMapper globalJsonMapper = null;

	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "implName", visible = true)
	interface AssetImplNameMixIn
	{
	}

	protected AssetsLoaderHelper()
	{
		// AssetCollection is known from the start, under its own type name.
		implementations.put(AssetCollection.ASSET_COLLECTION_TYPE, AssetCollection.class);
	}

	public static AssetsLoaderHelper getInstance()
	{
		return instance;
	}

	public void registerClass(String implName, String implClass) throws ClassNotFoundException
	{
		implementations.put(implName, Class.forName(implClass));
		// Drops the cached mapper, since a mapper built earlier does not know this name.
		globalJsonMapper = null;
	}

	public JsonMapper getGlobalJsonMapper()
	{
		// The volatile field is read once into a local; two threads may both build a mapper, and
		// the later write wins.
		JsonMapper mapper = globalJsonMapper;
		if(mapper == null)
		{
			mapper = createJsonMapper();
			globalJsonMapper = mapper;
		}
		return mapper;
	}

	/** A mapper knowing the registered implementations and the given ones. */
	public JsonMapper createJsonMapper(NamedType... namedTypes)
	{
		JsonMapper mapper = JsonMapper.builder()
				.addMixIn(Asset.class, AssetImplNameMixIn.class)
				.enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.build();
		List<NamedType> types = new ArrayList<>();
		implementations.forEach((name, clazz) -> types.add(new NamedType(clazz, name)));
		// The given types are added after the registered ones.
		types.addAll(Arrays.asList(namedTypes));
		mapper.registerSubtypes(types.toArray(new NamedType[0]));
		return mapper;
	}
}
