package zalmerio.core.assets.cruder;

import zalmerio.common.assets.BasicAsset;
import zalmerio.core.assets.legacy.LegacyAssetData;

/** An asset naming a cruder implementation (implName, implClass and its configuration). */
public class AssetCruderCreator extends BasicAsset<LegacyAssetData> {

	/**
	 * Fixed, so serialized creators stay readable across changes to the class.
	 */
	private static final long serialVersionUID = -2167357616396271946L;
}
