package zalmerio.common.assets;

/** An asset holding other assets (one JSON for several assets). */
public class AssetCollection extends BasicAsset<AssetCollectionData<Asset<?>>>
{
	/**
	 * The type string of collection assets.
	 */
	public static final String ASSET_COLLECTION_TYPE = "assetCollection";

	private static final long serialVersionUID = 4164212345406372731L;
}
