package zalmerio.common.assets;

import zalmerio.common.assets.config.AssetData;

/** Changes the parts of an asset. */
public interface AssetUpdater<D extends AssetData>
{
	/**
	 * Replaces the whole data object of the asset, typed to its definition.
	 */
	public void updateDate(D data);

	public void updateId(String id);

	public void updateName(String name);

	public void updateType(String type);
}
