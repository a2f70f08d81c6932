/*
 * Gathers the inputs for building an asset data model: a context, a filter, an asset collection
 * and an asset type.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import java.util.Collection;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.core.assets.AssetContext;

@Setter
@Getter
@NoArgsConstructor
public class AssetDataModelBuilderRequest implements Cloneable {

    protected AssetContext context;
    protected AssetFilter assetsFilter;
    protected Collection<? extends Asset<?>> assets;
    protected String assetType;

    @Override
    public AssetDataModelBuilderRequest clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the same context, filter and
            // collection objects.
            return (AssetDataModelBuilderRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

}
