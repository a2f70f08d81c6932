/*
 * Legacy asset data that also holds a second LegacyAssetData instance in dataLogic, with Lombok
 * accessors.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import lombok.Getter;
import lombok.Setter;

import zalmerio.core.assets.legacy.LegacyAssetData;

@Getter
@Setter
public class AsseUIViewData extends LegacyAssetData {

	private static final long serialVersionUID = 4117619048034049708L;

	protected LegacyAssetData dataLogic;

}
