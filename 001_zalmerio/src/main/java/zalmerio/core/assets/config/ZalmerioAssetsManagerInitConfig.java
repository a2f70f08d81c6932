/*
 * Startup options for the assets manager: whether to load all services (true by default), a
 * filter, and a list of services to start, with Lombok getters for all three.
 */
package zalmerio.core.assets.config;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.AssetFilter;

@NoArgsConstructor
@Getter
public class ZalmerioAssetsManagerInitConfig {
    protected boolean loadAllServices = true;
    @Setter
    protected AssetFilter filter;

    @Setter
    protected List<String> initServices = null;

    public void setLoadAllServices(boolean loadAllServices) {
        this.loadAllServices = loadAllServices;
    }
}
