package zalmerio.core.assets.services.actions;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * The implementation data for the core actions
 */
@Getter
@Setter
@NoArgsConstructor
public class AssetCoreActionData extends BasicAssetData {

    /**
     * Kept fixed; changing it makes previously serialized action data fail to deserialize.
     */
    private static final long serialVersionUID = -2948649867721855883L;

    /**
     * The implementation class
     */
    protected String implClass = null;

    /**
     * the implementation name
     */
    protected String implName = null;

    /**
     * The action
     */
    protected JsonNode action;
}
