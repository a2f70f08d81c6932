package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.config.BasicAssetData;

/**
 * The default data for the default definition asset
 */
@Getter
@Setter
public class AssetDefinitionData extends BasicAssetData {

    /**
     * Kept fixed so serialized instances stay readable. getAssetType in AssetDefinitionAsset reads
     * the type from meta, so a null meta gives a null type.
     */
    private static final long serialVersionUID = 3793158911403261385L;

    /**
     * Meta data of the asset
     */
    protected AssetMetadata meta = null;

    /**
     * The implementation class
     */
    protected String implClass = null;

    /**
     * Implementation name
     */
    protected String implName = null;

    /**
     * The system type for this asset
     */
    protected AssetSystemType systemType = null;


    /**
     * The parent group
     */
    protected AssetRef<AssetDefinitionAsset> parentGroup;

    /**
     * Services of the definitions
     */
    protected Map<String, JsonNode> services = null;

    /**
     * Information entries of the definition
     */
    protected Map<String, String> info;

}
