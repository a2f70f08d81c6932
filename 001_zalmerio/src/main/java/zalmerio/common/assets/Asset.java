package zalmerio.common.assets;

import java.io.Serializable;

import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;

/** An asset: an object of the system (account, view...) known by type, id and name, with its data. */
public interface Asset<D extends AssetData> extends Serializable, Cloneable
{
	public D data();

	public String type();

	public String id();

	public String name();

	public void setName(String name);

	public AssetMetadata meta();

	public <A extends Asset<?>> A copy();

	/** True when the filter's types, ids, name and query hold for this asset; an asset has no system type of its own. */
	public default boolean accept(AssetFilter filter)
	{
		if(filter == null)
		{
			return true;
		}
		// A filter by system type rejects every asset here, since this default has no system type
		// to match.
		if(filter.isFilterBySystemType() || !filter.containsType(type(), true) || !filter.containsId(id(), true))
		{
			return false;
		}
		if(filter.getAssetName() != null && !filter.getAssetName().equalsIgnoreCase(name()))
		{
			return false;
		}
		// A null or "*" query matches all; any other query is a case-insensitive substring of the
		// name, so a nameless asset fails it.
		return filter.getQuery() == null || filter.getQuery().equals("*")
				|| (name() != null && name().toLowerCase().contains(filter.getQuery().toLowerCase()));
	}
}
