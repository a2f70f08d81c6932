/*
 * Turns a uiView asset's data into objects by reflection. createUIView makes the view
 * representation named by data.implClass, and createViewDataBuilder makes the builder named by
 * data.dataLogic.implClass. Both go through create and return null when the class name is absent.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.BasicAsset;
import zalmerio.core.assets.legacy.LegacyAssetData;
import zalmerio.core.assets.util.AssetsLoaderHelper;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilder;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;

/**
 * A view of assets (type "uiView"): data.implClass is the view representation and data.dataLogic the builder of
 * the data model it shows, each configured by its config.
 */
public class AssetUIView extends BasicAsset<AsseUIViewData> {

	public static final String UI_VIEW_TYPE = "uiView";

	private static final long serialVersionUID = -5296302431932232347L;

	public ViewRepresentation createUIView() throws Exception {
		return data == null || data.getImplClass() == null ? null : create(data, ViewRepresentation.class);
	}

	public AssetDataModelBuilder createViewDataBuilder() throws Exception {
		// Missing data or dataLogic gives null rather than an exception.
		LegacyAssetData dataLogic = data == null ? null : data.getDataLogic();
		return dataLogic == null || dataLogic.getImplClass() == null ? null : create(dataLogic, AssetDataModelBuilder.class);
	}

	protected <T> T create(LegacyAssetData implData, Class<T> type) throws Exception {
		// asSubclass throws ClassCastException when the named class is not a T.
		Class<? extends T> clazz = Class.forName(implData.getImplClass()).asSubclass(type);
		JsonNode config = implData.getConfig();
		// Without config the class needs an accessible no-arg constructor; with config the global
		// Jackson mapper builds the instance from the JSON tree.
		return config == null ? clazz.getDeclaredConstructor().newInstance()
				: AssetsLoaderHelper.getInstance().getGlobalJsonMapper().treeToValue(config, clazz);
	}
}
