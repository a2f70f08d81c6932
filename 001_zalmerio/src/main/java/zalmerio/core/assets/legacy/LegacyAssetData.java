package zalmerio.core.assets.legacy;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * Legacy asset data
 */
@Getter
@Setter
@NoArgsConstructor
public class LegacyAssetData extends BasicAssetData {

    /**
     * Kept fixed; changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -7243869792900583151L;

    /**
     * The asset configuration
     */
    protected JsonNode config;

    /**
     * The asset implementation name
     */
    protected String implName;

    /**
     * The asset implementation class
     */
    protected String implClass;
}
