package zalmerio.common.assets.definition;

import java.io.InputStream;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.cruder.AbstractAssetCruder;

/**
 * What the system knows of one type of assets: their class, how to create them, the services of the type and the
 * cruder that stores them.
 */
public interface AssetDefinition<A extends Asset<?>>
{
	/**
	 * The key the assets manager stores this definition under; a later definition of the same type
	 * replaces it.
	 */
	public String getAssetType();

	public Class<A> getBasicAssetClass();

	public AssetFactory<A> assetFactory();

	public AssetServiceFactory<A> assetServiceFactory();

	/**
	 * May be null; the assets manager then skips this type when searching.
	 */
	public AbstractAssetCruder<A> getCruder();

	public AssetRef<?> getParentGroup();

	/** Creates the assets of a definition from their JSON. */
	public interface AssetFactory<A extends Asset<?>>
	{
		public A createAsset(InputStream inputStream) throws Exception;
	}

	/** Creates the services a definition names (its "services" entries). */
	public interface AssetServiceFactory<A extends Asset<?>>
	{
		/**
		 * The returned service is typed to this definition's assets.
		 */
		public AssetService<A, ?> createAssetService(String serviceName);
	}
}
