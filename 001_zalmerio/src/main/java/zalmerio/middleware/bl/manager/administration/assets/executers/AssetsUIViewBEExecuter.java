/*
 * Builds a view of assets taken either from a preset collection or from a filter search, rendered
 * through a "uiView" asset chosen by viewType. buildModel calls init first, which creates the
 * asset API and loads the view asset whose id is built from type "uiView" and the view type. With
 * a view asset, its data builder produces the model and buildViewModel turns that model into a
 * ZalmerioView. Without one, the model is the raw assets and buildViewModel returns it unchanged.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import java.util.Collection;

import lombok.Setter;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.assets.services.view.AssetUIView;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilder;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilderRequest;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

@Setter
public class AssetsUIViewBEExecuter extends ViewBEExecuter{

	/**
	 * Searched with only when assets is null; it is also passed to the data builder and written to
	 * the audit message.
	 */
	protected AssetFilter assetFilter;
	
	/**
	 * When set, these assets are used as given and no search is run.
	 */
	protected Collection<Asset<?>> assets;
	
	protected String viewType;  //defaults to ViewType.Simple
	
	protected AssetUIView viewAsset;
	
	protected AssetsActionsAPI<Asset<?>> assetAPI = null;
	
	/**
	 * Derived from assetAPI in initViewAsset; its context is handed to the data model request.
	 */
	protected AssetsActionsAPI<AssetUIView> api = null;
	
	/**
	 * Set only through the Lombok setter and passed on to the data model request.
	 */
	protected String assetType;
	
	public AssetsUIViewBEExecuter(AssetFilter assetFilter, String viewType){
		this.assetFilter = assetFilter; 
		this.viewType = viewType;
	}
	
	public AssetsUIViewBEExecuter(Collection<Asset<?>> assets, String viewType){
		this.assets = assets; 
		this.viewType = viewType;
	}
	
	public void init() {
		 this.assetAPI = createAssetAPI();
		 initViewAsset();
	}
	
	protected void initViewAsset() {
		api = assetAPI.createAssetsActionsAPI();
		
		AssetIdBuilder idBuilder = AssetIdBuilder.newBuilder().type("uiView");
		
		// A missing view type falls back to the Simple view, so a view id is always built with an
		// id part.
		if(viewType == null) {
			viewType = ViewType.Simple.toString();
		}
		if(viewType != null){
			idBuilder.id(viewType);
		}
		
		String viewId = idBuilder.build();
		
		// May come back null; buildModel then skips the data builder and returns plain assets.
		AssetUIView uiView =  api.getAsset(viewId);
		
		setViewAsset(uiView);
		
	}
	
	@Override
	protected Object buildModel() throws Exception {
		
		// init runs on every buildModel call, so the APIs and view asset are rebuilt each time.
		init();
		if(viewAsset==null) {
			// Preset assets take priority over a filter search.
			return assets != null ? assets : assetAPI.assetSearch(assetFilter);
		}
		 
		
		AssetDataModelBuilder viewDataBuilder = viewAsset.createViewDataBuilder();
		
		
		AssetDataModelBuilderRequest request = new AssetDataModelBuilderRequest();
		// The request carries the view API's context, the filter, the type and the preset assets;
		// the filter or the assets may be null depending on which constructor was used.
		request.setContext(api.getContext());
		request.setAssetsFilter(assetFilter);
		request.setAssetType(assetType);
		
		request.setAssets(assets);
		
		Object dataModel = viewDataBuilder.buildDataModel(request );
		
		return dataModel;
	}

	@Override
	protected Object buildViewModel(Object model) throws Exception {
		
		if(viewAsset != null) {
			
			ViewRepresentation uiView = viewAsset.createUIView();
			
			if(uiView != null) {
				
				// Representations of this kind get a new, empty UserData before building.
				if(uiView  instanceof AbstractViewRepresentation){
					((AbstractViewRepresentation)uiView).setUserData(new UserData());
				}
				
				ZalmerioView zalmerioView = uiView.buildViewFromModel(model);
					return zalmerioView;
			}
		}
		
		// Reached when there is no view asset or it yields no representation, so the model passes
		// through unchanged.
		return model;
	}
	
	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		
		// Logged as a VIEW action in the ASSETS context, with the filter serialized to JSON.
		return new AuditMessage("Asset view type: " + this.viewType+ "asset filter: " +  JSONUtil.stringify(this.assetFilter) , AuditActionType.VIEW, AuditActionContext.ASSETS );
	}
}
