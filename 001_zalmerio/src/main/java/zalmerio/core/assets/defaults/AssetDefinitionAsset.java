package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.extern.log4j.Log4j;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.BasicAsset;
import zalmerio.common.assets.definition.AssetDefinition;

/**
 * Represents an asset for definitions
 */
@Log4j
public class AssetDefinitionAsset extends BasicAsset<AssetDefinitionData> {

    public static final String ASSET_DEFINITION_TYPE = "assetDefinition";

    private static final long serialVersionUID = -4756061501074084430L;

    /**
     * The asset instance of the asset
     */
    protected AssetDefinition<? extends Asset<?>> assetDefinition = null;

    /**
     * Returns the abstract asset representing the instance of this definition
     * @param <A> The type of the asset
     * @return the abstract asset representing the instance of this definition
     */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> AssetDefinition<A> getAssetDefinition() {

        // Built lazily once per instance. The second null check inside the lock stops concurrent
        // first callers from each building a definition.
        if (assetDefinition == null) {
            synchronized (this) {
                if (assetDefinition == null) {
                    DefaultAssetDefinition<A> assetDefinitionNew =
                            new DefaultAssetDefinition<>(data(),meta());
                    try {
                        if (!assetDefinitionNew.init()) {
                            log.error("Unable to load asset definition " + type() + "(" + id() + ")");
                        }
                    } catch (Exception e) {
                        log.error("Unable to load asset definition " + type() + "(" + id() + ")");
                    }
                    // Stored even when init returns false or throws. A failed load is therefore
                    // kept and not retried on later calls; only the log records it.
                    assetDefinition = assetDefinitionNew;
                }
            }
        }
        // Returns null rather than the stored definition while it has no basic asset class, for
        // example after a failed init.
        return assetDefinition.getBasicAssetClass() == null ? null : (AssetDefinition<A>)assetDefinition;
    }

    /**
     * Returns type of the asset
     * @return the type from the metadata, null if there is none
     */
    @JsonIgnore
    public String getAssetType() {
        // Null when either the data or its metadata is missing.
        return data != null && data.getMeta() != null ? data.getMeta().getType() : null;
    }

    @Override
    public boolean accept(AssetFilter filter) {

        boolean result = super.accept(filter);

        //TODO See if this hack can be removed
        if (!result && data != null && (filter.getSystemType() != null || filter.getSystemTypes() != null)) {

            // Reached only when the base filter rejected the asset and the filter names one or
            // more system types. A definition-typed asset is never let in by this fallback.
            if (data.getSystemType() == AssetSystemType.DEFINITION) {
                return false;
            }

            // An asset with no system type is treated as a component.
            if (data.getSystemType() == null && filter.containsSystemType(AssetSystemType.COMPONENT,false)) {
                result = true;
            }

            if (!result && filter.containsSystemType(data.getSystemType(),false)) {
                result = true;
            }
        }
        return result;
    }
}
