/*
 * Stores an asset's data and keeps its id, type and name in a separate metadata object, so every
 * id, type and name read or write goes through meta. The update methods simply call the matching
 * setters, and copy returns a clone typed for the caller.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.config.BasicAssetData;

@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BasicAsset<D extends BasicAssetData> implements Asset<D> , AssetUpdater<D> {

	private static final long serialVersionUID = 1305526693456293189L;

	protected D data;
	@Getter
	@Setter
	protected String implName;
	
	/**
	 * Starts non-null so the id, type and name accessors work on a new asset.
	 */
	protected AssetMetadata meta = new AssetMetadata();
	
	
	public BasicAsset() {
		
	}
	
	public BasicAsset(AssetMetadata meta , D data) {
		this.meta = meta;
		this.data = data;
	}
	
	@Override
	public D data() {
		return this.data;
	}
	
	public D getData() {
		return this.data;
	}
	
	public void setData(D data) {
		this.data = data;
	}
	
	@Override
	@JsonIgnore
	public String type() {
		return meta.getType();
	}
	
	public void setType(String type) {
		meta.setType(type);
	}
	
	@Override
	@JsonIgnore
	public String id() {
		return meta.getId();
	}
	
	public void setId(String id ) {
		meta.setId(id);
	}
	
	@Override
	@JsonIgnore
	public String name() {
		return meta.getName();
	}
	
	@Override
	public void setName(String name) {
		meta.setName(name);
	}
	
	@Override
	public AssetMetadata meta() {
		return getMeta();
	}
	
	public AssetMetadata getMeta() {
		return meta;
	}
	
	public void setMeta(AssetMetadata meta) {
		this.meta = meta;
	}

	@Override
	public BasicAsset<D> clone() throws CloneNotSupportedException {
		BasicAsset<D> clone = (BasicAsset<D>) super.clone();
		// Metadata is copied so renaming the copy leaves the original alone, while the data object
		// stays shared between both.
		clone.meta = meta == null ? null : meta.clone();
		return clone;
	}

	@Override
	public void updateDate(D data) {
		setData(data);
		
	}

	@Override
	public void updateId(String id) {
		setId(id);
		
	}

	@Override
	public void updateName(String name) {
		setName(name);
		
	}

	@Override
	public void updateType(String type) {
		setType(type);
		
	}
	
	@Override
	public <A extends Asset<?>> A copy() {
		try {
			return (A) clone();
		}
		catch(CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
}
