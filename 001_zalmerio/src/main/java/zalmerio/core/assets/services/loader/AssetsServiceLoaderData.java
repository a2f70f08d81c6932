/*
 * Adds a LegacyAssetData reference named cruder and a resource path string to the inherited asset
 * definition service data, through plain accessors that do no validation.
 */
package zalmerio.core.assets.services.loader;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;
import zalmerio.core.assets.legacy.LegacyAssetData;

public class AssetsServiceLoaderData extends AssetDefinitionServiceData
{
    /**
     * Fixed serialization version keeps streams compatible while the fields stay the same.
     */
    private static final long serialVersionUID = -4816860226008493359L;
    protected LegacyAssetData cruder;
    protected String resourcePath;

    public void setCruder(LegacyAssetData cruder) {
        this.cruder = cruder;
    }
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
    public LegacyAssetData getCruder() {
        return cruder;
    }
    public String getResourcePath() {
        return resourcePath;
    }
}
