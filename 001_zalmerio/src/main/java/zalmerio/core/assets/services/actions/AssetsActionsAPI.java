package zalmerio.core.assets.services.actions;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.AssetContext;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.services.loader.AssetServiceLoader;

/**
 * Represents the core functionality of the assets action API
 */
@NoArgsConstructor
public class AssetsActionsAPI<A extends Asset<?>> {

    /**
     * Represents the context of this functionality
     */
    @Getter
    @Setter
    protected AssetContext context;

    /**
     * An instance of the assets manager
     */
    @Getter
    @Setter
    protected ZalmerioAssetsManager assetsManager;

    /**
     * Creates an instance of the AssetsActionsAPI
     * @param context the context of this functionality
     */
    public AssetsActionsAPI(AssetContext context) {

        // This constructor leaves the assets manager null. Every action passes the field to the
        // executer as it is, so set it before running actions.
        this.context = context;
    }

    /**
     * Creates an assets actions API from this
     * @param <D> the asset type of the new API
     * @return a new API sharing the context and assets manager of this one
     */
    public <D extends Asset<?>> AssetsActionsAPI<D> createAssetsActionsAPI() {

        // The new API shares this one's context and assets manager objects rather than copies of
        // them.
        AssetsActionsAPI<D> result = new AssetsActionsAPI<D>(context);
        result.setAssetsManager(this.getAssetsManager());
        return result;
    }

    /**
     * Inserts an asset
     * @param asset the asset to insert
     * @return an asset if inserted
     */
    public A addAsset(A asset) {
        return executeActionInternal(asset, "addAsset");
    }

    /**
     * Updates an asset
     * @param asset the asset to update
     * @return an asset if updated
     */
    public A updateAsset(A asset) {
        return executeActionInternal(asset, "updateAsset");
    }

    /**
     * Duplicates an asset
     * @param asset the asset to duplicate
     * @return an asset if duplicated
     */
    public A duplicateAsset(A asset) {
      return executeActionInternal(asset, "duplicateAsset");
    }

    /**
     * Verifies an asset
     * @param asset the asset to verify
     * @return true if verified false otherwise
     */
    public boolean verifyAsset(A asset) {

        // executeAction never returns null here, so only the result inside the response decides.
        AssetActionExecuter<A> executer = AssetActionExecuter.executer();
        executer.asset(asset);

        AssetActionResponse<A> actionResponse = executeAction(executer,"verifyAsset");
        return actionResponse.getResult().isSuccess();
    }

    /**
     * Removes an asset given its id
     * @param assetId the asset id
     * @return the asset if removed
     */
    public A removeAsset(String assetId) {
        AssetActionExecuter<A> executer = AssetActionExecuter.executer();
        // The asset is selected only by an id filter, not by an asset object.
        executer.filter(AssetFilter.builder().assetId(assetId).build());
        return executeActionInternal(executer,"removeAsset");
    }

    /**
     * Gets the asset given its id
     * @param assetId the asset id of the asset to get
     * @return the asset if it exists
     */
    public A getAsset(String assetId) {
        AssetActionExecuter<A> executer = AssetActionExecuter.executer();
        executer.filter(AssetFilter.builder().assetId(assetId).build());
        // Uses the search action with an id filter and returns only the first match, or null when
        // nothing matches.
        return executeActionInternal(executer,"getAssets");
    }


    /**
     * Fetches a resource from a definition and a given location
     * @param assetType a given asset for fetching a resource
     * @param location  the asset location
     * @return a URI for the location
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public URI fetchResource(String assetType,
                             String location) {

        // A loader service is created on every call from the definition's service factory, under
        // the name "loaderService".
        AssetServiceLoader<A> assetsLoaderService = (AssetServiceLoader) getAssetDefinition(assetType)
                .assetServiceFactory()
                .createAssetService("loaderService");

        return assetsLoaderService.getResourceURI(location);
    }

    /**
     * Returns a list of assets according to the filter
     * @param filter    the asset filter
     * @return a collection of the assets
     */
    public Collection<A> assetSearch(AssetFilter filter) {

        AssetActionExecuter<A> executer = AssetActionExecuter.executer();
        executer.filter(filter);

        AssetActionResponse<A> assetActionResponse = executeAction(executer,
                "getAssets");
        // Callers get an empty collection, never null.
        if (assetActionResponse == null || assetActionResponse.getUpdatedAssets() == null) {
            return Collections.emptyList();
        }
        return assetActionResponse.getUpdatedAssets();
    }

    /**
     * Gets the asset definition for the given asset type
     * @param assetType the given asset type to get the definition for
     * @return the asset definition instance
     */
    public AssetDefinition<A> getAssetDefinition(String assetType) {
        // The manager is looked up from the context, not taken from the assetsManager field.
        return ZalmerioAssetsManager
                .getInstance(getContext())
                .getAssetDefinitionByType(assetType);
    }

    /**
     * Executes an action on the given asset
     * @param asset the asset to act on
     * @param actionType the action type
     * @return the first updated asset, null if there is none
     */
    protected A executeActionInternal(A asset, String actionType) {

        // A fresh executer on each call, so no state carries over between actions.
        AssetActionExecuter<A> executer = AssetActionExecuter.executer();
        try {

            AssetActionResponse<A> actionResponse = executer
                    .assetsManager(assetsManager)
                    .asset(asset)
                    .actionType(actionType)
                    .executeAction();

            if (actionResponse == null) {
                return null;
            }
            Collection<A> updateAssets = actionResponse.getUpdatedAssets();
            if (updateAssets == null || updateAssets.isEmpty()) {
                return null;
            }

            // Only the first updated asset in the collection's iteration order is returned; any
            // others are dropped. get() cannot fail because the collection was checked as
            // non-empty.
            Optional<A> first = updateAssets.stream().findFirst();
            return first.get();
        } catch (Exception e) {
            // Any exception from executing the action is wrapped, with the action name and the
            // asset type in the message.
            throw new AssetRuntimeException("Failed to execute action " + actionType + " on  asset " + asset.type(),e);
        }
    }


    /**
     * Returns the parent group asset reference of the given asset type
     * @param assetType the asset type to get the reference
     * @return the parent group asset reference of the given asset type, null otherwise
     */
    public AssetRef<?> getParentGroup(String assetType) {

        AssetDefinition<A> assetDefinition = getAssetDefinition(assetType);
        // Null when the manager has no definition for the type.
        if (assetDefinition != null) {
            return assetDefinition.getParentGroup();
        }
        return null;
    }

    /**
     * Executes an action and returns an asset
     * @param builder the prepared executer
     * @param actionType the action type
     * @return the first updated asset, null if there is none
     */
    public A executeActionInternal(AssetActionExecuter<A> builder, String actionType) {

        // The builder already carries the asset or filter. Only the manager and the action type
        // are set here.
        try {

            AssetActionResponse<A> actionAsset = builder
                    .assetsManager(assetsManager)
                    .actionType(actionType)
                    .executeAction();

            if (actionAsset == null) {
                return null;
            }
            Collection<A> updateAssets = actionAsset.getUpdatedAssets();
            if (updateAssets == null || updateAssets.isEmpty()) {
                return null;
            }

            Optional<A> first = updateAssets.stream().findFirst();
            return first.get();
        } catch (Exception e) {
            throw new AssetRuntimeException("Failed to execute action " + actionType,e);
        }
    }


    /**
     * Execute the action and return the response
     * @param executer the prepared executer
     * @param actionType the action type
     * @return the action response, an empty one if none was returned
     */
    public AssetActionResponse<A> executeAction(AssetActionExecuter<A> executer, String actionType) {

        try {

            AssetActionResponse<A> actionAsset = executer
                    .assetsManager(assetsManager)
                    .actionType(actionType)
                    .executeAction();

            // A null response is replaced by an empty one so callers need no null check.
            if (actionAsset == null) {
                actionAsset = new AssetActionResponse<A>();
            }
            return actionAsset;
        } catch (Exception e) {
            throw new AssetRuntimeException("Failed to execute action " + actionType,e);
        }
    }
}
