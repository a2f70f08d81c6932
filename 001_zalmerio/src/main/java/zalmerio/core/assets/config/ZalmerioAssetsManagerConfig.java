/*
 * Groups the definition-path settings and the startup settings of the assets manager. Lombok
 * generates the getters, and both fields stay null until their setters are called.
 */
package zalmerio.core.assets.config;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class ZalmerioAssetsManagerConfig {
    protected AssetDefinitionManagerConfig definitionsConfig = null;
    protected ZalmerioAssetsManagerInitConfig initConfig = null;

    public void setDefinitionsConfig(AssetDefinitionManagerConfig definitionsConfig) {
        this.definitionsConfig = definitionsConfig;
    }

    public void setInitConfig(ZalmerioAssetsManagerInitConfig initConfig) {
        this.initConfig = initConfig;
    }
}
