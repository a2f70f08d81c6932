/*
 * References an asset by id and loads the asset itself only when asset() is first called, by
 * parsing the id and searching the assets manager. Equality and hashing use only the id, and JSON
 * goes through the dedicated serializer and deserializer classes.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.eye.profile.core.Profile;
import zalmerio.eye.profile.core.ProfileData;

@JsonDeserialize(using = AssetRefDeserializer.class)
@JsonSerialize(using = AssetRefSerializer.class)
@NoArgsConstructor
@Log4j
public class AssetRef<A extends Asset<?>> {
	@Getter
	@Setter
	protected String id = null;
	/**
	 * Transient, so Java serialization keeps only the id and the asset is loaded again on demand.
	 */
	protected transient A asset  = null;
	
	public AssetRef(String id) {
		this.id = id;
	}
	
	public AssetRef(A asset) {
		this.asset = asset;
		// Throws NullPointerException for a null asset.
		this.id = asset.id();
	}
	
	/**
	 * Checks again inside the lock so that concurrent callers search at most once per successful
	 * load. The asset is set only when exactly one result is found; on no result, several results,
	 * an unparsable id or any error it stays null and the next call searches again.
	 */
	protected void ensureLoaded() {
		if (asset == null) {
			synchronized (this) {
				if (id == null) {
					log.error("No id provided for an IdBasedAsset");
					return;
				}
				if (asset == null) {
					try {
						//parse the id into its id and type parts
						AssetIdParser.AssetIdParseResponse idParseResponse = AssetIdParser.DEFAULT_PARSER.parse(id);
						if (idParseResponse != null) {
							AssetFilter filter = AssetFilter.builder().assetId(idParseResponse.id()).assetType(idParseResponse.type()).build();
							Collection<? extends Asset<?>> assets = ZalmerioAssetsManager.getInstance().assetsSearch(filter);
							if (assets != null && assets.size() == 1) {
								// The cast is unchecked, so a wrong asset type shows up only where
								// the caller uses the result.
								asset = (A) assets.iterator().next();
							} else if (assets == null) {
								log.error("Could not find any asset to create IdBasedAsset from id = " + id);
							} else {
								log.error("Did not find exactly 1 asset to create an IdBasedAsset, from id = " + id
										+ ", found " + assets.size() + " assets");
							}
						}
					}catch(Throwable t) {
						log.error("Could not load an IdBasedAsset with id = " + id, t);
					}
				}
			}
		}
	}

	
	public String id() {
		return id;
	}
	
	public A asset() {
		ensureLoaded();
		return asset;
	}

	
	@Override
	protected AssetRef<A> clone() throws CloneNotSupportedException {
		AssetRef<A> clone = (AssetRef<A>)super.clone();
		return clone;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Accepts a String as well as another reference: both compare by id via toString, so a
		// reference equals the plain id string.
		if (!(o instanceof String) && !(o instanceof AssetRef<?>)) {
			return false;
		}
		return Objects.equals(id, o.toString());
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
	
	
	@Override
	public String toString() {
		return id;
	}
	
	
	
	public static void main(String[] args) {
		AssetRef<AssetService<Asset<?>, AssetDefinitionServiceData>> assetServiceAssetRef = 
				new AssetRef<>(new AssetService<>());
		
		
		AssetService<Asset<?>, AssetDefinitionServiceData> asset1 = assetServiceAssetRef.asset();
		AssetDefinitionServiceData data1 = asset1.data();
		
		
		
		AssetRef<Profile> profileAssetRef = 
			new AssetRef<>(new Profile());
	
	
		Profile asset2 = profileAssetRef.asset();
		ProfileData data = asset2.data();
		
	
	}
}
