package zalmerio.common.assets;

import java.io.Serializable;

import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;

/** An asset: an object of the system (account, view...) known by type, id and name, with its data. */
public interface Asset<D extends AssetData> extends Serializable
{
	public D data();

	public String type();

	public String id();

	public String name();

	public void setName(String name);

	public AssetMetadata meta();

	public <A extends Asset<?>> A copy();
}
