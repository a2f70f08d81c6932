/*
 * Abstract base for repositories that build one model object of type T and keep it in the per-user
 * cache held by UserData. A subclass supplies buildModel; initialize first looks the model up
 * under cacheKey and builds and stores it only when no cached model exists. The model is stored
 * together with the query field, so setQuery should be called before initialize. Callers can then
 * filter list or array models through a FilterStrategy, and can diff two id arrays into add and
 * remove lists.
 */
package zalmerio.middleware.bl.commons;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.common.ZalmeRioResponse;

@Log4j
public abstract class ModelRepository<T> {
    protected UserData userData;
    protected LoadingQuery query;

    protected T model;
    private final String cacheKey;

    public ModelRepository(UserData userData, String cacheKey) {
        this.userData = userData;
        this.cacheKey = cacheKey;
    }

    public void initialize() throws Exception {
        try {
            // A null or empty key turns off both the cache read and the cache write.
            boolean storeInCache = cacheKey != null && !cacheKey.isEmpty();
            UserData.ModelQueryTuple<T> modelQueryTuple = storeInCache ? getCachedModel(cacheKey, userData) : null;
            // A cached tuple whose model is null counts as a miss, so the model is rebuilt.
            if (modelQueryTuple != null && modelQueryTuple.getModel() != null)
                model = modelQueryTuple.getModel();
            else {
                model = buildModel();
                // A null model is never cached, so every later initialize calls buildModel again.
                if (model != null && storeInCache)
                    storeModel(cacheKey, model);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Failed to build model with cacheKey " + cacheKey, e);
            // The new exception carries only a message; the original cause is logged above but not
            // chained.
            throw new Exception("could not initiailize " + (model != null ? model.getClass() : getClass()) + "model");
        }
    }

    public abstract T buildModel() throws Exception;

    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        FilterStrategy strategy = null;
        // The query parameter hides the field; if it has no strategy, one is built from the given
        // filters.
        if (query == null || query.getStrategy() == null)
            strategy = new InstanceFilterStrategy(filters);
        else
            strategy = query.getStrategy();


        List modelList = null;
        // Arrays.asList gives a fixed-size list view of the array rather than a copy.
        if (model instanceof Object[])
            modelList = Arrays.asList((Object[]) model);
        else if (model instanceof List)
            modelList = (List) model;
        else {
            // The result then stays null, so the unfiltered model is returned alongside the error
            // response.
            response.setErrorMessage("Automatic filter not supported for this model type");
            response.setHttpStatusCode(500);
            response.setSuccess(false);
        }

        List result = null;
        if (strategy != null && modelList != null) {
            result = new ArrayList<>();
            for (Object model : modelList)
                strategy.apply(model, result);
        }

        return result == null ? model : result;
    }


    public UserContext getUserContext() {
        return userData.getUserContext();
    }

    protected UserData getUserData() {
        return userData;
    }

    public UserSecurity getUserSecurity() {
        if (userData.getUserContext() != null)
            return userData.getUserContext().getUser();

        return null;
    }

    /**
     * A null filter list yields false and an empty list yields true; &= runs every filter even
     * after one fails.
     */
    public boolean runFilters(List<ModelFilter> filters, Object modelData) {
        boolean result = true;
        if (filters != null) {
            for (ModelFilter filter : filters)
                result &= filter.filter(modelData);
        } else
            return false;

        return result;
    }

    public UserData.ModelQueryTuple getCachedModel(String key) {
        return getCachedModel(key, this.userData);
    }

    /**
     * A null UserData is logged and gives null, the same result as a key that is not cached.
     */
    public static UserData.ModelQueryTuple getCachedModel(String key, UserData userData) {
        UserData.ModelQueryTuple modelQueryTuple = null;

        if (userData != null) {
            Map<String, UserData.ModelQueryTuple> userCache = userData.getUserCache();
            if (userCache != null)
                modelQueryTuple = userCache.get(key);
        } else
            log.error("UserData not found");

        return modelQueryTuple;
    }

    @SuppressWarnings("unchecked")
    protected <M> void storeModel(String cacheKey, M model) {
        UserData userData = getUserData();
        // The current query field is stored with the model, and it is null until setQuery has been
        // called.
        userData.storeModel(cacheKey, model, query);
    }

    /**
     * Example: modelIds {a,b} and cachedModelIds {b,c} give ADD [a] and REMOVE [c]. If both arrays
     * are null the result is null. A repeated id that is missing from the other array is listed
     * once for each time it appears.
     */
    protected Map<ModelAction, List<String>> getModelActionStrategy(String[] modelIds, String[] cachedModelIds) {
        if (modelIds == null && cachedModelIds == null)
            return null;

        Map<ModelAction, List<String>> result = new HashMap<>();
        List<String> toRemove = new ArrayList<>();
        List<String> toAdd = new ArrayList<>();

        if (modelIds == null && cachedModelIds != null) { //Remove everything from cache
            for (String id : cachedModelIds)
                toRemove.add(id);
        } else if (modelIds != null && cachedModelIds == null) {
            for (String id : modelIds)
                toAdd.add(id);
        } else if (toAdd.size() == 0 && toRemove.size() == 0) {
            for (String modelId : modelIds) {
                boolean found = false;
                for (String cacheId : cachedModelIds)
                    if (cacheId.equals(modelId)) {
                        found = true;
                        break;
                    }

                if (!found) toAdd.add(modelId);
            }

            // With an empty cached array nothing is removed, and every modelId has already been
            // added above.
            if (cachedModelIds.length > 0) {
                for (String cacheId : cachedModelIds) {
                    boolean found = false;
                    for (String modelId : modelIds)
                        if (modelId.equals(cacheId)) {
                            found = true;
                            break;
                        }

                    if (!found) toRemove.add(cacheId);
                }
            }
        }

        // Both keys are always present, even when their lists are empty.
        result.put(ModelAction.ADD, toAdd);
        result.put(ModelAction.REMOVE, toRemove);

        return result;
    }

    public void setQuery(LoadingQuery query) {
        this.query = query;
    }

    @SuppressWarnings("unchecked")
    protected <M> M loadFile(String path, Class<M> cls) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The path is appended directly to the root, so ZALMERIO_ROOT_PATH must end with a
        // separator; Jackson binds the JSON file to cls.
        return (M) mapper.readValue(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path), cls);
    }

}
