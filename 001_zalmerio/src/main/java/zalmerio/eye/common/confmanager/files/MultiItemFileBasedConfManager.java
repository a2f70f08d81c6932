/*
 * Stores many string-keyed objects in a smaller number of JSON files, each holding at most
 * maxItemsPerFile entries as one MultiValue. Caching, loading and writing of whole files are
 * handed to an inner AbstractFileBasedConfManager keyed by file path. The two concurrent maps
 * idToPath and pathToIds record which file holds each id; they are filled when a file is loaded
 * and when setObject chooses a path. init must run before any other call, because it builds both
 * the inner manager and the Jackson type used to read files.
 */
package zalmerio.eye.common.confmanager.files;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.cache.handlers.files.FilesCacheHandlerUtil;
import zalmerio.eye.common.confmanager.ConfManager;
import zalmerio.eye.common.confmanager.HandlerConf;
import zalmerio.eye.common.confmanager.LoadObjectRequest;
import zalmerio.eye.util.JSONUtil;

public class MultiItemFileBasedConfManager<V> implements ConfManager<String, V> {

    /**
     * Inner manager whose keys are file paths and whose values are the full contents of those
     * files.
     */
    protected AbstractFileBasedConfManager<MultiValue<String, V>> confManager = null;
    protected int maxItemsPerFile;
    protected ObjectMapper mapper = null;
    protected JavaType parametricType = null;
    protected Collection<String> allDirTemplates = null;
    /**
     * Reverse index that getAvailablePath also checks, so that a timestamped path already claimed
     * in memory is not handed out a second time.
     */
    protected Map<String, String> idToPath = new ConcurrentHashMap<>();
    protected Map<String, Set<String>> pathToIds = new ConcurrentHashMap<>();

    protected void init(InitMultiFileConfManagerRequest<V> request) {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }

        maxItemsPerFile = request.getMaxItemsPerFile();
        Class<V> vClazz = request.getClazz();

        // parametricType is set before the inner manager is constructed because that manager's
        // loadObj reads files through it.
        parametricType = mapper.getTypeFactory().constructParametricType(MultiValue.class, String.class, vClazz);
        // getClass on a raw instance yields only the erased MultiValue class; the real generic
        // element type comes from parametricType.
        Class<MultiValue<String, V>> multiValueClazz = (Class<MultiValue<String, V>>) new MultiValue<>().getClass();

        confManager = new MultiValueFileBasedConfManager(new InitFileConfManagerRequest<>(request.getFileType(), request.getHandlerConfs(), multiValueClazz));
    }

    private MultiValue<String, V> loadMultiValueObject(LoadObjectRequest<String> request) {
        // The request key is the file path, and parametricType makes Jackson build V instances
        // instead of generic maps for the values.
        return (MultiValue<String, V>) JSONUtil.readFromFile(parametricType, request.getKey(), mapper);
    }

    private String stringifyMultiValueObject(MultiValue<String, V> multiValue) {
        try {
            return mapper.writeValueAsString(multiValue);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private void connectIdAndPath(String id, String path) {
        idToPath.put(id, path);
        pathToIds.computeIfAbsent(path, k -> new HashSet<>()).add(id);
    }

    /**
     * path may be null when the id was never mapped. The path key stays in pathToIds even when its
     * set becomes empty, so that path still counts as taken in getAvailablePath.
     */
    private void disconnectIdAndPath(String id, String path) {
        idToPath.remove(id);
        if (path != null) {
            Set<String> ids = pathToIds.get(path);

            if (CollectionUtils.isNotEmpty(ids)) {
                ids.remove(id);
            }
        }
    }

    // Prefers an existing file under an editable dir that still has room, otherwise builds a new timestamped file path
    private String getAvailablePath() {
        String path = null;

        Collection<String> potentialDirPaths = getAllDirTemplates();
        if (!potentialDirPaths.isEmpty()) {
            // Picks the first file the inner manager returns that has free room and lies under an
            // editable dir; which file that is depends on the iteration order of getAll.
            Optional<String> potentialPath = confManager.getAll().entrySet().stream()
                    .filter(entry -> entry.getValue().size() < maxItemsPerFile)
                    .filter(entry -> potentialDirPaths.stream().anyMatch(potentialDirPath -> entry.getKey().startsWith(potentialDirPath)))
                    .map(Map.Entry::getKey).findFirst();

            if (potentialPath.isPresent()) {
                path = potentialPath.get();
            }

            if (path == null) {
                long time = System.currentTimeMillis();
                // Only the first editable dir receives new files. If dir/1000.json is already
                // claimed, the loop tries dir/1001.json, and so on.
                while (pathToIds.containsKey(FilesCacheHandlerUtil.normalizeFilePath(potentialDirPaths.iterator().next() + "/" + time + confManager.getFileType()))) {
                    time++; // a file made in the same millisecond has this name
                }
                path = potentialDirPaths.iterator().next() + "/" + time + confManager.getFileType();
            }
        }

        if (path == null) {
            // Reached only when no editable FilesHandlerConf exists, which gives a bare relative
            // file name.
            path = System.currentTimeMillis() + confManager.getFileType();
        }

        path = FilesCacheHandlerUtil.normalizeFilePath(path);

        return path;
    }

    private Collection<String> getAllDirTemplates() {
        // Computed once and then cached, so later changes to the handler confs are not picked up.
        // Absolute, normalized paths are what the startsWith test in getAvailablePath compares
        // against the file keys.
        if (allDirTemplates == null) {
            List<? extends HandlerConf> handlerConfs = confManager.getHandlerConfs();
            Collection<String> potentialDirPaths = new ArrayList<>();

            for (HandlerConf handlerConf : handlerConfs) {
                if (handlerConf.isEditable() && (handlerConf instanceof FilesHandlerConf filesHandlerConf)) {
                    List<String> dirPathTemplates = filesHandlerConf.getDirPathTemplates();
                    for (String dirPathTemplate : dirPathTemplates) {
                        potentialDirPaths.add(FilesCacheHandlerUtil.normalizeFilePath(new File(dirPathTemplate).getAbsolutePath()));
                    }
                }
            }
            allDirTemplates = potentialDirPaths;
        }

        return allDirTemplates;
    }

    @Override
    public V getObjectById(String id) {
        // An unmapped id returns null without reading any file.
        String path = idToPath.get(id);

        if (path == null) {
            return null;
        }

        MultiValue<String, V> multiValue = confManager.getObjectById(path);
        if (multiValue == null) {
            return null;
        }

        V obj = multiValue.get(id);
        if (obj == null) {
            // The file no longer contains the id, for example after it changed on disk, so the
            // stale mapping is dropped and null is returned.
            disconnectIdAndPath(id, path);
        }

        return obj;
    }

    @Override
    public void setObject(String id, V obj, boolean forcePersist) {
        // Reuses the file the id is already mapped to, or claims a path for a new id before
        // loading that file's contents.
        String path = idToPath.get(id);

        if (path == null) {
            path = getAvailablePath();
            connectIdAndPath(id, path);
        }

        MultiValue<String, V> multiValue = confManager.getObjectById(path);
        if (multiValue == null) {
            // A freshly claimed path has nothing stored yet, so an empty container is started.
            multiValue = new MultiValue<>();
        } else if (multiValue.size() >= maxItemsPerFile && multiValue.get(id) == null) {
            path = getAvailablePath();
            connectIdAndPath(id, path);
            multiValue = new MultiValue<>();
        }

        multiValue.put(id, obj);
        // The whole file's MultiValue is written back, not just the changed entry.
        confManager.setObject(path, multiValue, forcePersist);
    }

    @Override
    public void removeObject(String id, boolean forcePersist) {
        String path = idToPath.get(id);
        // The mapping is removed before the null check, which is harmless because
        // disconnectIdAndPath accepts a null path.
        disconnectIdAndPath(id, path);

        if (path == null) {
            return;
        }

        MultiValue<String, V> multiValue = confManager.getObjectById(path);
        if (multiValue == null) {
            return;
        }

        multiValue.remove(id);
        // A file left with no entries is removed through the inner manager instead of being stored
        // empty.
        if (multiValue.size() == 0) {
            confManager.removeObject(path, forcePersist);
        } else {
            confManager.setObject(path, multiValue, forcePersist);
        }
    }

    @Override
    public Map<String, V> getAll(boolean forceReload) {
        Map<String, MultiValue<String, V>> all = confManager.getAll(forceReload);

        Map<String, V> res = new HashMap<>();
        // Flattens every file into a single map; if an id appears in two files, whichever file is
        // iterated later wins.
        all.values().forEach(mv -> res.putAll(mv.getValues()));

        return res;
    }

    @Override
    public void persist() {
        confManager.persist();
    }

    @Override
    public void checkForChanged() {
        confManager.checkForChanged();
    }

    /**
     * Adapts the generic file manager to MultiValue content. Each cache entry is keyed by its
     * path, and every load registers the file's ids in the index.
     */
    private class MultiValueFileBasedConfManager extends AbstractFileBasedConfManager<MultiValue<String, V>> {
        public MultiValueFileBasedConfManager(InitFileConfManagerRequest<MultiValue<String, V>> initRequest) {
            setInitRequest(initRequest);
            init();
        }

        @Override
        protected MultiValue<String, V> loadObj(LoadObjectRequest<String> request) {
            MultiValue<String, V> multiValue = loadMultiValueObject(request);

            String path = request.getKey();

            // Rebuilds the id-to-file index from disk, so ids written by earlier runs can be found
            // by getObjectById.
            multiValue.getValues().keySet().forEach(id -> connectIdAndPath(id, path));

            return multiValue;
        }

        @Override
        protected String getIdFromKeyAndObject(String key, MultiValue<String, V> multiValue) {
            return key;
        }

        @Override
        protected Function<CachedFileWrapper<MultiValue<String, V>>, String> getContentPersistenceFunc() {
            return (cachedFileWrapper) -> stringifyMultiValueObject(cachedFileWrapper.getContent());
        }
    }

    /**
     * Sample value type used only by main.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class MyAsset {
        protected String id;
        protected HashMap<String, String> map;

        public MyAsset(String id) {
            this.id = id;
        }
    }

    /**
     * Demo with maxItemsPerFile set to 2: stores three ids in one editable dir, so a third id
     * cannot join a file that already holds two and is placed in another file.
     */
    public static void main(String[] args) {
        InitMultiFileConfManagerRequest<MyAsset> myAssetInitMultiFileConfManagerRequest = new InitMultiFileConfManagerRequest<>(
                ".json", MyAsset.class, 2,
                new FilesHandlerConf[]{FilesHandlerConf.builder()
                        .isEditable(true)
                        .dirPathTemplates(List.of("C:\\Users\\SampleUser\\Desktop\\junk\\cacheHandler\\system\\multi"))
                        .build()}
        );

        MultiItemFileBasedConfManager<MyAsset> confManager = new MultiItemFileBasedConfManager<>();
        confManager.init(myAssetInitMultiFileConfManagerRequest);

        System.out.println("dirs = " + myAssetInitMultiFileConfManagerRequest.getHandlerConfs().stream().map(FilesHandlerConf::getDirPathTemplates).flatMap(Collection::stream).collect(Collectors.joining(",")));

        String id1 = "asset1";

        MyAsset assetFromFile = confManager.getObjectById(id1);

        MyAsset asset1 = new MyAsset(id1);
        asset1.setMap(new HashMap<>(Map.of("k1", "v1")));
        // A value left from a previous run is compared with the new one before being overwritten.
        if (assetFromFile != null) {
            System.out.println(asset1.equals(assetFromFile));
        }

        confManager.setObject(id1, asset1, true);
        MyAsset asset1tmp = confManager.getObjectById(id1);
        // This check runs only when the JVM has assertions enabled with -ea.
        assert asset1.equals(asset1tmp);

        confManager.setObject("id2", new MyAsset("id2"), true);
        confManager.setObject("id3", new MyAsset("id3"), true);

        System.out.println(confManager.getAll());

        System.exit(0);
    }
}
