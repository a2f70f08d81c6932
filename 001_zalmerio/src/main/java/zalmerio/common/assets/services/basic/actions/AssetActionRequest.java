/*
 * Input to an asset action: the target assets, a type string, JSON, a filter and free-form data,
 * plus an optional manager that AbstractAssetAction prefers over the global one.
 */
package zalmerio.common.assets.services.basic.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.core.assets.ZalmerioAssetsManager;

@Builder
@NoArgsConstructor @AllArgsConstructor
@Setter @Getter
public class AssetActionRequest<A extends Asset<?>> implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -8441348687406140626L;

	
	protected Collection<A> assets;
	protected String type;
	protected JsonNode json;
	protected AssetFilter filter;
	protected Object data;
	
	/**
	 * Transient and ignored by Jackson, so a request that is serialized and read back has no
	 * manager, and actions then use the singleton.
	 */
	@JsonIgnore
	@Setter
	protected transient ZalmerioAssetsManager assetsManager;
	

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy that shares the assets collection, JSON, filter and
		// data with the original.
		return super.clone();
	}
	
}
