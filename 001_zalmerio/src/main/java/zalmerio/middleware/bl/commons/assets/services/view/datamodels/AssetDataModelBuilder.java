package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

/** Builds the data model a view of assets shows (named by the dataLogic of a uiView asset). */
public interface AssetDataModelBuilder {

	/**
	 * Implementations are made by reflection, from their config or a no-argument constructor.
	 */
	public Object buildDataModel(AssetDataModelBuilderRequest request) throws Exception;
}
