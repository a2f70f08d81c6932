/*
 * Holds a generic asset's configuration as an untyped Jackson JSON tree on top of the shared basic
 * asset data, with Lombok generating accessors and a no-argument constructor.
 */
package zalmerio.core.assets.generic;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * The basic data for generic assets
 */
@Getter
@Setter
@NoArgsConstructor
public class GenericAssetData extends BasicAssetData {

    /**
     * Explicit serialization id, so Java serialization checks it instead of one computed from the
     * class shape.
     */
    private static final long serialVersionUID = -5006155144703761045L;

    /**
     * The asset configuration
     */
    protected JsonNode config;

}
