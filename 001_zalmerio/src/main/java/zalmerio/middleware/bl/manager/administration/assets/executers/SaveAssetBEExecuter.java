/*
 * Saves one asset by adding or updating it, as chosen by shouldCreateNewAsset. executeProcess
 * builds an AssetsHandler, derives an actions API from it, and, unless an asset was preset through
 * the setter, parses one from assetNode using type. The result is kept in the asset field, so
 * getAuditMessage, which reads the asset's name and id, depends on executeProcess having run or an
 * asset having been set.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Setter;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;

@Setter
public class SaveAssetBEExecuter extends BEExecuter {
	
	private String type = null;
	
	private JsonNode assetNode;
	
	private boolean shouldCreateNewAsset = false;
	
	/**
	 * A preset asset skips JSON parsing entirely.
	 */
	private Asset<?> asset;
	
	public SaveAssetBEExecuter() {
		
	}
	
	public SaveAssetBEExecuter(String type, JsonNode assetNode, boolean shouldCreateNewAsset) {
		this.type = type;
		this.assetNode = assetNode;
		this.shouldCreateNewAsset = shouldCreateNewAsset;
	}
	

	@Override
	protected Object executeProcess() throws Exception {

		
		AssetsHandler assetsHandler = createAssetHandler();
		// The handler's API serves only to derive the actions API that performs the add or update.
		AssetsActionsAPI<Asset<?>> assetsActionsAPI = assetsHandler.createAssetsAPI().createAssetsActionsAPI();

		
		if(asset == null) {
			asset = assetsHandler.getAsset(assetNode, type);
		}
		
		// true adds the asset as new; false updates an existing one.
		if(shouldCreateNewAsset){
			assetsActionsAPI.addAsset(asset);
		}
		else{
			assetsActionsAPI.updateAsset(asset);
		}
		
		
		
		return asset;
	}


	@Override
	public AuditMessage getAuditMessage() throws AuditException {

		String message ="Update asset: " ;
		if(shouldCreateNewAsset) {
			message = "Add asset: ";
		}
		// Both branches are logged with action type ADD; only the message prefix differs.
		return new AuditMessage(message + this.asset.name() + "assetId" + this.asset.id(), AuditActionType.ADD, AuditActionContext.ASSETS);
	}
	
	
}
