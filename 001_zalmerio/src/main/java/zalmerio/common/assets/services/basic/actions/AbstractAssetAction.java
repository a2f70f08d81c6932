/*
 * Base for asset actions that holds an implementation class name and decides which assets manager
 * an action uses.
 */
package zalmerio.common.assets.services.basic.actions;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.ZalmerioAssetsManager;

@Setter @Getter
public abstract class AbstractAssetAction<A extends Asset<?>> implements AssetAction<A> {
	
	protected String implClass;
	
	/**
	 * Uses the manager carried by the request when it has one and the global singleton otherwise;
	 * the request itself must not be null.
	 */
	protected ZalmerioAssetsManager assetsManager(AssetActionRequest<A> request) {
		if (request.getAssetsManager() != null)
			return request.getAssetsManager();
		return ZalmerioAssetsManager.getInstance();
	}
	
}
