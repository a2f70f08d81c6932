package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import zalmerio.core.assets.ZalmerioAssetsManager;

/** The data model of the Simple view of assets: the assets of the request, else those its filter finds. */
public class SimpleAssetDataModelBuilder implements AssetDataModelBuilder {

	@Override
	public Object buildDataModel(AssetDataModelBuilderRequest request) throws Exception {
		// Given assets win, even an empty list; only null falls back to a search with the filter.
		return request.getAssets() != null ? request.getAssets() : ZalmerioAssetsManager.getInstance(request.getContext()).assetsSearch(request.getAssetsFilter());
	}
}
