/*
 * Turns the data of an asset definition into a working definition. init checks that a type and
 * class are named, loads the class, registers its implName, deserializes the "cruder" service into
 * a cruder bound to this definition, and then initializes it. Afterwards the asset factory reads
 * assets of that class from JSON streams, and the service factory deserializes any named service
 * on demand. init must run first, because basicAssetClass and cruder both start out null.
 */
package zalmerio.core.assets.defaults;

import java.io.InputStream;
import java.util.Collection;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.extern.log4j.Log4j;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetException;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.cruder.AbstractAssetCruder;
import zalmerio.core.assets.util.AssetsLoaderHelper;
import zalmerio.core.assets.util.AssetsStreamLoader;

/**
 * The definition an AssetDefinitionAsset describes: the asset type (data.meta.type), its class (data.implClass,
 * registered under data.implName) and its services, the "cruder" one storing the assets.
 */
@Log4j
public class DefaultAssetDefinition<A extends Asset<?>> implements AssetDefinition<A> {

    public static final String CRUDER_SERVICE = "cruder";

    protected final AssetDefinitionData data;
    protected final AssetMetadata meta;
    protected Class<A> basicAssetClass = null;
    protected AbstractAssetCruder<A> cruder = null;

    public DefaultAssetDefinition(AssetDefinitionData data, AssetMetadata meta) {
        this.data = data;
        this.meta = meta;
    }

    @SuppressWarnings("unchecked")
    public boolean init() throws Exception {
        // A missing piece makes init return false instead of throwing; meta may be null, since it
        // is used only for the id in the log.
        if (data == null || data.getMeta() == null || data.getMeta().getType() == null || data.getImplClass() == null) {
            log.error("Asset definition " + (meta == null ? null : meta.getId()) + " names no asset type or class");
            return false;
        }
        // An unknown class throws ClassNotFoundException out of init instead of returning false.
        Class<A> clazz = (Class<A>) Class.forName(data.getImplClass());
        if (data.getImplName() != null) {
            // Registration comes before the cruder is read: registerClass drops the cached mapper,
            // so the cruder below is read by a mapper rebuilt with this name.
            AssetsLoaderHelper.getInstance().registerClass(data.getImplName(), data.getImplClass());
        }
        JsonNode cruderNode = data.getServices() == null ? null : data.getServices().get(CRUDER_SERVICE);
        if (cruderNode != null) {
            // The node is read as the class its implClass names, and the node's other fields fill
            // in the cruder's settings.
            Class<?> cruderClass = Class.forName(cruderNode.get("implClass").asText());
            cruder = (AbstractAssetCruder<A>) AssetsLoaderHelper.getInstance().getGlobalJsonMapper().treeToValue(cruderNode, cruderClass);
            cruder.setAssetDefinition(this);
        }
        // This is set before cruder.init so the cruder already sees the class, which
        // FileBasedAssetsConfManager reads through getBasicAssetClass.
        basicAssetClass = clazz;
        if (cruder != null) {
            cruder.init();
        }
        return true;
    }

    @Override
    public String getAssetType() {
        return data.getMeta().getType();
    }

    @Override
    public Class<A> getBasicAssetClass() {
        return basicAssetClass;
    }

    @Override
    public AssetFactory<A> assetFactory() {
        return (InputStream inputStream) -> {
            // The stream may hold several assets; only the first is returned, and an empty result
            // throws.
            Collection<A> assets = new AssetsStreamLoader<A>(basicAssetClass, data.getImplName()).createAsset(inputStream);
            if (assets.isEmpty()) {
                throw new AssetException("The JSON is not an asset of type " + getAssetType());
            }
            return assets.iterator().next();
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public AssetServiceFactory<A> assetServiceFactory() {
        return (String serviceName) -> {
            // An unknown service name gives null, and so does a failed deserialization, which is
            // logged.
            JsonNode node = data.getServices() == null ? null : data.getServices().get(serviceName);
            if (node == null) {
                return null;
            }
            try {
                // The node is read as Asset so that its implName chooses the service
                // implementation through the mapper's mixin.
                AssetService<A, ?> service = (AssetService<A, ?>) AssetsLoaderHelper.getInstance().getGlobalJsonMapper().treeToValue(node, Asset.class);
                service.setDefinition(this);
                return service;
            } catch (Exception e) {
                log.error("Failed to create the service " + serviceName + " of asset type " + getAssetType(), e);
                return null;
            }
        };
    }

    @Override
    public AbstractAssetCruder<A> getCruder() {
        return cruder;
    }

    @Override
    public AssetRef<?> getParentGroup() {
        return data.getParentGroup();
    }
}
