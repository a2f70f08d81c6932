package zalmerio.core.assets.cruder;

import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.definition.AssetDefinition;

/**
 * Stores the assets of one definition (create, read, update, delete). A cruder is read from the "cruder" service
 * of its definition (JSON: implClass and the cruder's own settings), then given the definition and initialized.
 */
public abstract class AbstractAssetCruder<A extends Asset<?>> {

	/**
	 * Left out of JSON and, being transient, out of Java serialization. The owning definition sets
	 * it after the cruder's JSON is read.
	 */
	@JsonIgnore
	protected transient AssetDefinition<A> assetDefinition = null;

	/**
	 * Called after setAssetDefinition, so an override may use the definition and its basic asset
	 * class.
	 */
	public void init() {
	}

	@JsonIgnore
	public AssetDefinition<A> getAssetDefinition() {
		return assetDefinition;
	}

	@JsonIgnore
	public void setAssetDefinition(AssetDefinition<A> assetDefinition) {
		this.assetDefinition = assetDefinition;
	}

	public abstract void addAsset(A asset);

	public abstract void updateAsset(A asset);

	public abstract boolean removeAsset(AssetFilter filter);

	public abstract Collection<A> assetsSearch(AssetFilter filter);

	public abstract A assetSearch(String id);
}
