/*
 * Holds a list of assets on top of the basic asset data fields; the list starts empty rather than
 * null.
 */
package zalmerio.common.assets;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.config.BasicAssetData;

@Getter
@Setter
public class AssetCollectionData<A extends Asset> extends BasicAssetData {

	private static final long serialVersionUID = -536370125099236964L;
	
	protected List<A> assets = new ArrayList<A>();
	
	

}
