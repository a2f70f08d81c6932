/*
 * Builds asset objects from JSON and hands out asset action APIs bound to the shared assets
 * manager. Both constructors call init, which fetches the manager for the all-contexts scope, so
 * getAsset, getCollectionOfAssets and createAssetsAPI all rely on that call having run. getAsset
 * serializes the node back to text and streams its bytes into the factory of the definition
 * registered for the given type. getCollectionOfAssets searches through a freshly built API.
 */
package zalmerio.middleware.bl.manager.administration.assets;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import lombok.Getter;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.AssetContext;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.UserData;

public class AssetsHandler {
	
	@Getter
	protected UserContext userContext;
	
	@Getter
	protected ZalmerioAssetsManager assetsManager = null;
	
	
	public AssetsHandler(){
		init();
	}
	
	public AssetsHandler(UserData userData){
		// A null UserData leaves userContext null instead of failing.
		this.userContext = userData == null ? null : userData.getUserContext();
		init();
	}
	
	
	public void init(){
		assetsManager = ZalmerioAssetsManager.getInstance(ZalmerioAssetsManager.CONTEXT_ALL);
	}
	
	
	public Asset<?> getAsset(JsonNode assetNode, String assetType) throws Exception{
		String assetAsStr = JSONUtil.stringify(assetNode);
		// getBytes() encodes with the platform default charset, so that is the encoding the asset
		// factory receives.
		InputStream inputStream = new ByteArrayInputStream(assetAsStr.getBytes());
		AssetDefinition<? extends Asset<?>> assetDefinition = assetsManager.getAssetDefinitionByType(assetType);
		
		Asset<?> asset = assetDefinition.assetFactory().createAsset(inputStream);
		return asset;
	}
	
	public Collection<? extends Asset<?>> getCollectionOfAssets(AssetFilter filter){
		AssetsActionsAPI<Asset<?>> assetsAPI = createAssetsAPI();
		
		Collection<Asset<?>> assets = assetsAPI.assetSearch(filter);
		
		// Callers get an empty list rather than null when the search finds nothing.
		if(assets == null){
			assets = Collections.emptyList();
		}
		return assets;
	}
	
	
	
	public <A extends Asset<?>> AssetsActionsAPI<A> createAssetsAPI() {
		// Each call makes a new AssetContext, so APIs from separate calls share only the assets
		// manager.
		AssetContext context = new AssetContext();
		
		AssetsActionsAPI<A> result = new AssetsActionsAPI<A>(context);
		
		result.setAssetsManager(assetsManager);
		
		
		return result;
		
	}
}
