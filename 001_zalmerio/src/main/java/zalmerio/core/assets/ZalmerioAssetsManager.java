/*
 * Keeps one manager per context name, built on first request: it reads the JSON configuration,
 * loads definition assets from every core and plugin path, and indexes their definitions by asset
 * type. A search picks the definitions a filter may concern and concatenates what each
 * definition's cruder finds. A configuration that cannot be read is logged and replaced by a
 * default one.
 */
package zalmerio.core.assets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetIdParser;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.config.Configuration;
import zalmerio.core.assets.config.AssetDefinitionManagerConfig;
import zalmerio.core.assets.config.ZalmerioAssetsManagerConfig;
import zalmerio.core.assets.defaults.AssetDefinitionAsset;
import zalmerio.core.assets.util.AssetsStreamLoader;

/**
 * The asset definitions by type, and the search of assets through their definitions' cruders. The definitions are
 * read from the paths of conf/assets/assetsManager.json (relative paths are under the root).
 */
@Log4j
public class ZalmerioAssetsManager {

    public static final String CONTEXT_ALL = "all";
    public static final String CONFIG_PATH = "conf/assets/assetsManager.json";

    /**
     * Maps each context name to its manager; filled as getInstance is called.
     */
    private static final Map<String, ZalmerioAssetsManager> instances = new ConcurrentHashMap<>();

    /**
     * Keyed by asset type; a later definition of the same type replaces an earlier one.
     */
    protected final Map<String, AssetDefinition<? extends Asset<?>>> definitions = new ConcurrentHashMap<>();

    public static ZalmerioAssetsManager getInstance() {
        return getInstance(CONTEXT_ALL);
    }

    public static ZalmerioAssetsManager getInstance(AssetContext context) {
        // The context argument is not read; every call returns the manager of "all".
        return getInstance(CONTEXT_ALL);
    }

    public static synchronized ZalmerioAssetsManager getInstance(String contextName) {
        // A null name maps to "all", so getInstance(null) and getInstance() share a manager; any
        // other name gets its own manager, which loads the same configuration.
        String name = contextName == null ? CONTEXT_ALL : contextName;
        ZalmerioAssetsManager manager = instances.get(name);
        if (manager == null) {
            manager = new ZalmerioAssetsManager();
            instances.put(name, manager);
            // Runs while the class lock is held, so other getInstance callers wait until loading
            // finishes.
            manager.init(manager.loadConfig());
        }
        return manager;
    }

    protected ZalmerioAssetsManagerConfig loadConfig() {
        try {
            // Unknown JSON fields are ignored rather than failing; any read or parse error is
            // logged and replaced by a default-constructed configuration.
            return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(new File(Configuration.ZALMERIO_ROOT_PATH, CONFIG_PATH), ZalmerioAssetsManagerConfig.class);
        } catch (Exception e) {
            log.error("Failed to read the assets manager configuration " + CONFIG_PATH, e);
            return new ZalmerioAssetsManagerConfig();
        }
    }

    protected void init(ZalmerioAssetsManagerConfig config) {
        AssetDefinitionManagerConfig definitionsConfig = config.getDefinitionsConfig();
        if (definitionsConfig == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        if (definitionsConfig.getDefinitionPaths() != null) {
            // Core paths are loaded before plugin paths, so a plugin definition of an existing
            // type replaces the core one.
            paths.addAll(definitionsConfig.getDefinitionPaths());
        }
        if (definitionsConfig.getPluginsDefinitionPaths() != null) {
            paths.addAll(definitionsConfig.getPluginsDefinitionPaths());
        }
        AssetsStreamLoader<AssetDefinitionAsset> loader =
                new AssetsStreamLoader<>(AssetDefinitionAsset.class, AssetDefinitionAsset.ASSET_DEFINITION_TYPE);
        for (String path : paths) {
            // Paths starting with "http" and absolute paths are kept; others get the root path
            // prepended, so "conf/x.json" becomes the root path followed by "conf/x.json".
            String fullPath = path.startsWith("http") || new File(path).isAbsolute() ? path : Configuration.ZALMERIO_ROOT_PATH + path;
            for (AssetDefinitionAsset definitionAsset : loader.createAssetFromPath(fullPath)) {
                AssetDefinition<Asset<?>> definition = definitionAsset.getAssetDefinition();
                // Definition assets that yield no definition are skipped.
                if (definition != null) {
                    definitions.put(definition.getAssetType(), definition);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> AssetDefinition<A> getAssetDefinitionByType(String type) {
        // The cast is unchecked: the caller chooses A, and a mismatch shows up only where the
        // definition's assets are used.
        return type == null ? null : (AssetDefinition<A>) definitions.get(type);
    }

    /** The definitions the filter may concern: by its types, else by the type part of its id. */
    public Collection<AssetDefinition<? extends Asset<?>>> getAssetDefinitions(AssetFilter filter) {
        // The id's type matters only when the filter does not filter by type; "view--12" limits
        // the result to the "view" definition, while an id without "--" has a null type and
        // matches every definition.
        String idType = filter.getAssetId() == null ? null : AssetIdParser.DEFAULT_PARSER.parse(filter.getAssetId()).type();
        List<AssetDefinition<? extends Asset<?>>> result = new ArrayList<>();
        for (AssetDefinition<? extends Asset<?>> definition : definitions.values()) {
            if (filter.isFilterByType() ? filter.containsType(definition.getAssetType(), false)
                    : idType == null || idType.equals(definition.getAssetType())) {
                result.add(definition);
            }
        }
        return result;
    }

    public Collection<? extends Asset<?>> assetsSearch(AssetFilter filter) {
        List<Asset<?>> result = new ArrayList<>();
        for (AssetDefinition<? extends Asset<?>> definition : getAssetDefinitions(filter)) {
            // A definition without a cruder, or a cruder that returns null, adds nothing. Results
            // are appended per definition in map iteration order, with no removal of duplicates.
            if (definition.getCruder() != null) {
                Collection<? extends Asset<?>> assets = definition.getCruder().assetsSearch(filter);
                if (assets != null) {
                    result.addAll(assets);
                }
            }
        }
        return result;
    }
}
