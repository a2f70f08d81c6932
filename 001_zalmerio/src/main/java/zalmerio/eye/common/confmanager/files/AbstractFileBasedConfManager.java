/*
 * Serves configuration objects kept one per file. load lists the files ending in the file type in
 * every handler-conf directory, parses each through loadObj, and caches it under the id that
 * getIdFromKeyAndObject derives, with its path and modification time. setObject and removeObject
 * touch only the cache and record pending ids and paths. persist then deletes the removed files
 * and writes the changed ones through getContentPersistenceFunc. checkForChanged reloads when the
 * files on disk differ from the cache, but only if nothing is pending. setInitRequest must come
 * before init and every other call, and all cache access is synchronized.
 */
package zalmerio.eye.common.confmanager.files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.log4j.Log4j;

import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.cache.handlers.files.FilesCacheHandlerUtil;
import zalmerio.eye.common.confmanager.ConfManager;
import zalmerio.eye.common.confmanager.HandlerConf;
import zalmerio.eye.common.confmanager.LoadObjectRequest;

/**
 * A conf manager keeping its objects in the files (of the request's file type) under the directories of its
 * handler confs: it loads them all, caches them by id and writes the changed ones back.
 * @param <O> the type of the object a file holds
 */
@Log4j
public abstract class AbstractFileBasedConfManager<O> implements ConfManager<String, O> {

    /**
     * Every directory and file-type lookup dereferences this, so it must be set first.
     */
    protected InitFileConfManagerRequest<O> initRequest = null;
    /**
     * Keyed by object id, not by path. Its order is the order files were listed in, and getAll
     * exposes that order.
     */
    protected Map<String, CachedFileWrapper<O>> cache = new LinkedHashMap<>();
    protected Set<String> changedIds = new HashSet<>();
    /**
     * Paths to delete on the next persist.
     */
    protected Set<String> removedPaths = new HashSet<>();

    protected abstract O loadObj(LoadObjectRequest<String> request);

    protected abstract String getIdFromKeyAndObject(String key, O obj);

    protected abstract Function<CachedFileWrapper<O>, String> getContentPersistenceFunc();

    public void setInitRequest(InitFileConfManagerRequest<O> initRequest) {
        this.initRequest = initRequest;
    }

    public void init() {
        load();
    }

    public List<? extends HandlerConf> getHandlerConfs() {
        return initRequest.getHandlerConfs();
    }

    public String getFileType() {
        return initRequest.getFileType();
    }

    protected synchronized void load() {
        // Built apart and swapped in at the end, so ids whose files are gone drop out, and a file
        // that fails to parse is only logged and skipped.
        Map<String, CachedFileWrapper<O>> loaded = new LinkedHashMap<>();
        for (File file : listFiles()) {
            String path = FilesCacheHandlerUtil.normalizeFilePath(file.getAbsolutePath());
            try {
                O obj = loadObj(new LoadObjectRequest<>(path));
                if (obj != null) {
                    // When two files yield the same id, the one listed later wins.
                    loaded.put(getIdFromKeyAndObject(path, obj), new CachedFileWrapper<>(path, obj, file.lastModified()));
                }
            } catch (Exception e) {
                log.error("Failed to load the configuration file " + path, e);
            }
        }
        cache = loaded;
        // Pending edits are discarded, so getAll(true) loses unsaved changes.
        changedIds.clear();
        removedPaths.clear();
    }

    protected List<File> listFiles() {
        List<File> result = new ArrayList<>();
        for (File dir : getDirs(false)) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(getFileType()));
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        result.add(file);
                    }
                }
            }
        }
        return result;
    }

    protected List<File> getDirs(boolean editableOnly) {
        List<File> dirs = new ArrayList<>();
        for (FilesHandlerConf conf : initRequest.getHandlerConfs()) {
            if ((!editableOnly || conf.isEditable()) && conf.getDirPathTemplates() != null) {
                conf.getDirPathTemplates().forEach(dirPath -> dirs.add(new File(dirPath)));
            }
        }
        return dirs;
    }

    /** The file of a new object: its key when that is an absolute path, else a file named by it in the first editable directory. */
    protected String getPathForNewObject(String id) {
        if (new File(id).isAbsolute()) {
            return FilesCacheHandlerUtil.normalizeFilePath(id);
        }
        List<File> dirs = getDirs(true);
        File dir = dirs.isEmpty() ? new File(".") : dirs.get(0);
        // For example, id "a/b:c" with file type ".xml" and first editable directory /conf gives
        // /conf/a_b_c.xml. With no editable directory, the working directory is used.
        return FilesCacheHandlerUtil.normalizeFilePath(new File(dir, id.replaceAll("[\\\\/:*?\"<>|]", "_") + getFileType()).getAbsolutePath());
    }

    @Override
    public synchronized O getObjectById(String id) {
        CachedFileWrapper<O> wrapper = cache.get(id);
        return wrapper == null ? null : wrapper.getContent();
    }

    @Override
    public synchronized void setObject(String id, O obj, boolean forcePersist) {
        CachedFileWrapper<O> wrapper = cache.get(id);
        if (wrapper == null) {
            cache.put(id, new CachedFileWrapper<>(getPathForNewObject(id), obj, 0));
        } else {
            wrapper.setContent(obj);
        }
        // Marked pending even without forcePersist, which makes checkForChanged skip reloading
        // over the edit.
        changedIds.add(id);
        if (forcePersist) {
            persist();
        }
    }

    @Override
    public synchronized void removeObject(String id, boolean forcePersist) {
        CachedFileWrapper<O> wrapper = cache.remove(id);
        changedIds.remove(id);
        if (wrapper != null) {
            // Only the path is queued. Re-adding the same id later builds a new wrapper through
            // getPathForNewObject.
            removedPaths.add(wrapper.getPath());
        }
        if (forcePersist) {
            persist();
        }
    }

    @Override
    public synchronized Map<String, O> getAll(boolean forceReload) {
        if (forceReload) {
            load();
        }
        Map<String, O> all = new LinkedHashMap<>();
        cache.forEach((id, wrapper) -> all.put(id, wrapper.getContent()));
        // A snapshot, so later cache changes are not reflected in it.
        return Collections.unmodifiableMap(all);
    }

    @Override
    public synchronized void persist() {
        Set<String> livePaths = new HashSet<>();
        cache.values().forEach(wrapper -> livePaths.add(wrapper.getPath()));
        for (String path : removedPaths) {
            // A path that a live entry still uses, such as a re-added object, is kept rather than
            // deleted.
            if (!livePaths.contains(path)) {
                new File(path).delete();
            }
        }
        removedPaths.clear();

        Function<CachedFileWrapper<O>, String> persistenceFunc = getContentPersistenceFunc();
        for (String id : changedIds) {
            // removeObject drops ids from changedIds, so every id here still has a wrapper.
            CachedFileWrapper<O> wrapper = cache.get(id);
            File file = new File(wrapper.getPath());
            try {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                Files.write(file.toPath(), persistenceFunc.apply(wrapper).getBytes(StandardCharsets.UTF_8));
                // Records the new time so that the next checkForChanged does not take this write
                // for an outside change. A failed write is logged, and its id is still cleared
                // below, so it is not retried.
                wrapper.setLastModified(file.lastModified());
            } catch (Exception e) {
                log.error("Failed to save the configuration file " + wrapper.getPath(), e);
            }
        }
        changedIds.clear();
    }

    @Override
    public synchronized void checkForChanged() {
        // A reload now would discard unsaved local changes.
        if (!changedIds.isEmpty() || !removedPaths.isEmpty()) {
            return;
        }
        Map<String, Long> known = new HashMap<>();
        cache.values().forEach(wrapper -> known.put(wrapper.getPath(), wrapper.getLastModified()));
        List<File> files = listFiles();
        // A count mismatch catches added or deleted files. The loop catches modified or renamed
        // ones, because a renamed file has no known time, which gives null.
        boolean changed = files.size() != known.size();
        for (File file : files) {
            Long lastModified = known.get(FilesCacheHandlerUtil.normalizeFilePath(file.getAbsolutePath()));
            changed |= lastModified == null || lastModified != file.lastModified();
        }
        if (changed) {
            load();
        }
    }
}
