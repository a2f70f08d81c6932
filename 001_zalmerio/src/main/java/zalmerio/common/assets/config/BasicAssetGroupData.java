/*
 * Asset data for a group, holding a collection of references to other assets that can be read
 * through getItems() or through the shorter items().
 */
package zalmerio.common.assets.config;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.AssetRef;

@NoArgsConstructor
public class BasicAssetGroupData extends BasicAssetData {
	
	private static final long serialVersionUID = -2387751858967392892L;
	
	@Setter(AccessLevel.PUBLIC) @Getter(AccessLevel.PUBLIC)
	protected Collection<AssetRef<?>> items;
	
	
	/**
	 * Returns the same collection the getter returns, which is null until a setter or the
	 * deserializer fills it.
	 */
	public Collection<AssetRef<?>> items() {
		return getItems();
	}
	
}
