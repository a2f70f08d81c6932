/*
 * Collects assets, a filter, an action name and an optional manager through chained calls, then
 * executeAction looks the name up in a fixed map and runs that action on a request built from
 * those values, using the singleton manager when none was given. Add, update and duplicate send
 * each asset to the cruder of the definition its type names. Remove and get go through the
 * manager's filter search.
 */
package zalmerio.core.assets.services.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetException;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.AssetUpdater;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.actions.AssetAction;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.cruder.AbstractAssetCruder;

/**
 * Runs one action (addAsset, updateAsset, duplicateAsset, removeAsset, getAssets) on assets through the cruders of their
 * definitions: executer().asset(a).actionType("addAsset").executeAction().
 */
public class AssetActionExecuter<A extends Asset<?>> {

    /**
     * This list grows with each asset() call and is never cleared, so a second executeAction on
     * the same executer includes the same assets again.
     */
    protected final List<A> assets = new ArrayList<>();
    protected AssetFilter filter;
    protected String actionType;
    protected ZalmerioAssetsManager assetsManager;

    public static <A extends Asset<?>> AssetActionExecuter<A> executer() {
        return new AssetActionExecuter<>();
    }

    public AssetActionExecuter<A> asset(A asset) {
        assets.add(asset);
        return this;
    }

    public AssetActionExecuter<A> filter(AssetFilter filter) {
        this.filter = filter;
        return this;
    }

    public AssetActionExecuter<A> actionType(String actionType) {
        this.actionType = actionType;
        return this;
    }

    public AssetActionExecuter<A> assetsManager(ZalmerioAssetsManager assetsManager) {
        this.assetsManager = assetsManager;
        return this;
    }

    public AssetActionResponse<A> executeAction() throws Exception {
        // A null actionType makes the Map.of lookup throw NullPointerException instead of the
        // AssetException below.
        AssetAction<A> action = coreActions().get(actionType);
        if (action == null) {
            throw new AssetException("Unknown asset action " + actionType);
        }
        AssetActionRequest<A> request = AssetActionRequest.<A>builder()
                .assets(assets)
                .filter(filter)
                .assetsManager(assetsManager == null ? ZalmerioAssetsManager.getInstance() : assetsManager)
                .build();
        return action.executeAction(request);
    }

    protected Map<String, AssetAction<A>> coreActions() {
        // The map is rebuilt on every call, and its five keys are the only accepted action types.
        return Map.of(
                "addAsset", request -> store(request, true),
                "updateAsset", request -> store(request, false),
                "duplicateAsset", this::duplicate,
                "removeAsset", this::remove,
                "getAssets", request -> response(search(request)));
    }

    protected AssetActionResponse<A> store(AssetActionRequest<A> request, boolean add) throws AssetException {
        for (A asset : request.getAssets()) {
            // A type with no cruder throws AssetException here; assets earlier in the list have
            // already been stored and stay stored.
            AbstractAssetCruder<A> cruder = cruder(request.getAssetsManager(), asset.type());
            // Only adds fill in a missing id, built from the type and a random UUID; a null-id
            // asset that is not an AssetUpdater goes to the cruder unchanged.
            if (add && asset.id() == null && asset instanceof AssetUpdater<?> updater) {
                updater.updateId(AssetIdBuilder.newBuilder().type(asset.type()).id(UUID.randomUUID().toString()).build());
            }
            if (add) {
                cruder.addAsset(asset);
            } else {
                cruder.updateAsset(asset);
            }
        }
        // The response holds the request's own assets, including any ids filled in above.
        return response(request.getAssets());
    }

    /** Adds a copy of each asset under a new id. */
    protected AssetActionResponse<A> duplicate(AssetActionRequest<A> request) throws AssetException {
        List<A> copies = new ArrayList<>();
        for (A asset : request.getAssets()) {
            A copy = asset.copy();
            // A copy that cannot update its id throws, while copies made earlier in the loop stay
            // added.
            if (!(copy instanceof AssetUpdater<?> updater)) {
                throw new AssetException("Assets of type " + asset.type() + " cannot be duplicated");
            }
            updater.updateId(AssetIdBuilder.newBuilder().type(asset.type()).id(UUID.randomUUID().toString()).build());
            cruder(request.getAssetsManager(), copy.type()).addAsset(copy);
            copies.add(copy);
        }
        return response(copies);
    }

    protected AssetActionResponse<A> remove(AssetActionRequest<A> request) throws AssetException {
        // The search runs before the removal so that the response can list what was removed.
        Collection<A> removed = search(request);
        for (AssetDefinition<? extends Asset<?>> definition : request.getAssetsManager().getAssetDefinitions(request.getFilter())) {
            if (definition.getCruder() != null) {
                // Every definition the filter matches that has a cruder is asked to remove, and
                // the boolean result is ignored.
                definition.getCruder().removeAsset(request.getFilter());
            }
        }
        return response(removed);
    }

    @SuppressWarnings("unchecked")
    protected Collection<A> search(AssetActionRequest<A> request) {
        // The cast is unchecked: the manager returns whatever assets the filter matches, of any
        // type.
        return (Collection<A>) request.getAssetsManager().assetsSearch(request.getFilter());
    }

    protected AbstractAssetCruder<A> cruder(ZalmerioAssetsManager manager, String type) throws AssetException {
        AssetDefinition<A> definition = manager.getAssetDefinitionByType(type);
        if (definition == null || definition.getCruder() == null) {
            throw new AssetException("No asset definition stores assets of type " + type);
        }
        return definition.getCruder();
    }

    protected AssetActionResponse<A> response(Collection<A> assets) {
        // Success is always true; failures reach the caller as exceptions instead.
        return AssetActionResponse.<A>builder().updatedAssets(assets).success(true).build();
    }
}
