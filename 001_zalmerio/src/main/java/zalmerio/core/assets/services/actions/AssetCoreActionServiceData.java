package zalmerio.core.assets.services.actions;

import lombok.NoArgsConstructor;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

/**
 * The service data for the core action services
 */
@NoArgsConstructor
public class AssetCoreActionServiceData extends AssetDefinitionServiceData {

    /**
     * Kept fixed for compatibility of serialized service data.
     */
    private static final long serialVersionUID = -9127050999495756661L;
}
