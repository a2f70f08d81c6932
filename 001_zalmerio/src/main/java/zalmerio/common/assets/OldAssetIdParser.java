package zalmerio.common.assets;

/** The parser of the ids of assets that have an id of their own (accounts): "type--basicId". */
public class OldAssetIdParser extends AssetIdParser
{
	/**
	 * A separate instance, though it parses exactly as AssetIdParser does.
	 */
	public static final OldAssetIdParser DEFAULT_PARSER = new OldAssetIdParser();
}
