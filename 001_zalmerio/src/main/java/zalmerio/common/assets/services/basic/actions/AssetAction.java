package zalmerio.common.assets.services.basic.actions;

import zalmerio.common.assets.Asset;

/** An action on assets (add, update, remove, get...). */
public interface AssetAction<A extends Asset<?>>
{
	/**
	 * Declared to throw any exception, so callers must handle failures themselves.
	 */
	public AssetActionResponse<A> executeAction(AssetActionRequest<A> request) throws Exception;
}
