package zalmerio.eye.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;
import zalmerio.eye.plugin.loader.file.DirectorySinglePluginBuilder;

/**
 * The plugin host: loads the plugin directories of the root's plugins folder (plugins/system, plugins/user), creates
 * plugin subparts through their plugin's @InstanceCreator, initializes them with the host's services, and encrypts /
 * decrypts the secure fields of plugin user data.
 */
public class PluginManager {

	private static final Logger log = Logger.getLogger(PluginManager.class);

	public static final String PLUGINS_DIR = "plugins/";
	public static final String[] PLUGINS_SUB_DIRS = { "system", "user" };
	public static final String PLUGINS_CACHE_DIR = "conf/ext/plugins/";
	public static final String ENCRYPTION_KEY_FILE = "conf/secure/plugins.key";
	public static final String ENCRYPTED_SUFFIX = "Encrypted__Field__Suffix";

	/**
	 * Created by the first getInstance call. It is assigned before loadPlugins runs, so a nested
	 * getInstance call on the same thread during loading gets a partly loaded manager.
	 */
	private static PluginManager instance;

	/**
	 * Looked up by plugin-only keys (subpartId null). The map is concurrent because
	 * loadPluginDirectory can add entries after startup.
	 */
	private final Map<PluginKey, PluginInfo> plugins = new ConcurrentHashMap<>();
	private final String rootPath;
	private final ServiceManager serviceManager;

	private PluginManager(String rootPath) {
		this.rootPath = rootPath;
		// The key file is resolved under the root path as <root>/conf/secure/plugins.key.
		this.serviceManager = new PluginServiceManager(new File(rootPath, ENCRYPTION_KEY_FILE));
	}

	public static synchronized PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager(Configuration.ZALMERIO_ROOT_PATH);
			instance.loadPlugins();
		}
		return instance;
	}

	private void loadPlugins() {
		// System plugins load before user ones, and putAll replaces same keys, so a user entry
		// wins over a system one with the same key. listFiles gives null for a missing or
		// unreadable folder, and that folder is skipped.
		for (String subDir : PLUGINS_SUB_DIRS) {
			File[] dirs = new File(rootPath, PLUGINS_DIR + subDir).listFiles(File::isDirectory);
			if (dirs != null) {
				for (File dir : dirs) {
					loadPluginDirectory(dir.getPath());
				}
			}
		}
		log.info("Plugins loaded: " + plugins.keySet());
	}

	/**
	 * Loads one plugin directory (metadata.json, jars) and adds what it holds to the loaded plugins.
	 *
	 * @return the plugins loaded from the directory (empty when it was refused)
	 */
	public Map<PluginKey, PluginInfo> loadPluginDirectory(String path) {
		Map<PluginKey, PluginInfo> loaded = DirectorySinglePluginBuilder.newBuilder().withPath(path)
				.withPluginsToIgnore(Collections.emptySet()).build();
		plugins.putAll(loaded);
		return loaded;
	}

	public PluginInfo getPluginInfo(PluginKey key) throws PluginNotFoundException {
		// Only the pluginId is used, so any subpart key finds its plugin. A null key gives
		// PluginNotFoundException.
		PluginInfo info = key == null ? null : plugins.get(new PluginKey(key.getPluginId()));
		if (info == null) {
			throw new PluginNotFoundException("Plugin not found: " + key);
		}
		return info;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/** A new instance of the subpart named by the key (pluginId + subpartId), not initialized. */
	public PluginSubpart createSubpartInstance(PluginKey key) throws PluginNotFoundException {
		PluginInfo info = getPluginInfo(key);
		// The plugin's class loader is the context loader while plugin code runs, so libraries
		// inside the plugin that load classes through the context loader see its jars. The
		// previous loader is restored in finally, even on failure.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(info.getXplgPluginClassLoader());
		try {
			// The @InstanceCreator method receives the subpartId, which is null for a plugin-only
			// key, and may return null for an id it does not know.
			PluginSubpart subpart = (PluginSubpart) info.getInstanceCreatorMethod().invoke(info.getPlugin(), key.getSubpartId());
			if (subpart == null) {
				throw new PluginNotFoundException("Plugin " + key.getPluginId() + " has no subpart " + key.getSubpartId());
			}
			return subpart;
		} catch (IllegalAccessException | InvocationTargetException e) {
			// For an InvocationTargetException the cause is what the plugin threw, and its text is
			// kept in the message.
			throw new PluginNotFoundException("Could not create subpart " + key + ": " + (e.getCause() != null ? e.getCause() : e));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	/** The configuration given to a subpart: its plugin's templates directory, the content, and its own cache directory. */
	public ConfigurationDetails createConfigurationDetails(PluginKey key, String content, ConfigurationFileType type) throws PluginNotFoundException {
		PluginInfo info = getPluginInfo(key);
		// One cache directory per plugin and subpart. For example, pluginId p1 and subpartId s1
		// give <root>/conf/ext/plugins/p1/s1/cache.
		File cacheDir = new File(rootPath, PLUGINS_CACHE_DIR + key.getPluginId() + "/" + key.getSubpartId() + "/cache");
		// Creates missing parents as well. An existing directory is left as it is.
		cacheDir.mkdirs();
		return new ConfigurationDetails(info.getPlugin().getTemplateConfPath(), content, type, cacheDir.getPath());
	}

	/** Calls the subpart's initialize with the host's services; a refusal becomes PluginInitializeFailedException. */
	public void initializeSubpart(PluginKey key, PluginSubpart subpart, String content, ConfigurationFileType type)
			throws PluginNotFoundException, PluginInitializeFailedException {
		// Built before the class loader switch, so a missing plugin fails before the context
		// loader is touched.
		ConfigurationDetails conf = createConfigurationDetails(key, content, type);
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getPluginInfo(key).getXplgPluginClassLoader());
		try {
			// initialize returns false to refuse. getLastErrorMessage then gives the reason if the
			// subpart set one.
			if (!subpart.initialize(conf, serviceManager)) {
				throw new PluginInitializeFailedException("Plugin subpart " + key + " failed to initialize"
						+ (subpart.getLastErrorMessage() != null ? ": " + subpart.getLastErrorMessage().getMessage() : ""));
			}
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	/** Creates the subpart named by the key and initializes it with the given configuration content. */
	public PluginSubpart createInitializedSubpart(PluginKey key, String content, ConfigurationFileType type)
			throws PluginNotFoundException, PluginInitializeFailedException {
		PluginSubpart subpart = createSubpartInstance(key);
		initializeSubpart(key, subpart, content, type);
		return subpart;
	}

	/** The host adapter over a new instance of the plugin's data source subpart (initialized by its initialize(json)). */
	public ZalmeRioPluginDataSource createPluginDataSourceInstance(PluginKey key) throws PluginNotFoundException {
		// The subpart is created but not initialized here. The adapter's initialize(json) does
		// that later.
		PluginSubpart subpart = createSubpartInstance(key);
		// A subpart of another type is refused with PluginNotFoundException rather than a cast
		// error.
		if (!(subpart instanceof DataSource)) {
			throw new PluginNotFoundException("Plugin subpart " + key + " is not a data source");
		}
		return new ZalmeRioPluginDataSource(key, (DataSource) subpart);
	}

	/**
	 * Scans all loaded plugins on each call. The order of the result follows the concurrent map
	 * and is not defined.
	 */
	public List<PluginSubpartMetadata> getAvailablePluginsByType(PluginSubtypes type) {
		List<PluginSubpartMetadata> result = new ArrayList<>();
		for (PluginInfo info : plugins.values()) {
			for (PluginSubpartMetadata md : info.getPluginMetadata().getSupportedTypesMetadata()) {
				if (md.getType() == type) {
					result.add(md);
				}
			}
		}
		return result;
	}

	public PluginSubpartMetadata getSubpartMetadataByKey(PluginKey key, PluginSubtypes type) {
		for (PluginSubpartMetadata md : getAvailablePluginsByType(type)) {
			// The full key must match, so the key must carry the subpartId. Returns null when
			// nothing matches.
			if (md.getPluginKey().equals(key)) {
				return md;
			}
		}
		return null;
	}

	public List<PluginSubpartMetadata> getAllDataSourcesMetadatas() {
		return getAvailablePluginsByType(PluginSubtypes.DataSource);
	}

	public List<PluginSubpartMetadata> getAllDataForwardersMetadatas() {
		return getAvailablePluginsByType(PluginSubtypes.DataForwarder);
	}

	public List<PluginSubpartMetadata> getAllSendersMetadatas() {
		return getAvailablePluginsByType(PluginSubtypes.Sender);
	}

	/** The keys of the subparts of the key's plugin. */
	public Set<PluginKey> getRelatedPlugins(PluginKey key) {
		// Includes subparts of every type, and the subpartId of the key is ignored.
		Set<PluginKey> result = new HashSet<>();
		for (PluginSubtypes type : PluginSubtypes.values()) {
			for (PluginSubpartMetadata md : getAvailablePluginsByType(type)) {
				if (md.getPluginKey().getPluginId().equals(key.getPluginId())) {
					result.add(md.getPluginKey());
				}
			}
		}
		return result;
	}

	/** The names of the fields of the plugin's accounts that are stored encrypted. */
	public Set<String> getAllSecureFields(PluginKey key) {
		// Returns a new set on each call, so callers may change it.
		return getSecureFields(key);
	}

	/** The fields stored encrypted: the plugin's account-form secure fields and the "plugin.accounts.fieldsToEncrypt" names. */
	private Set<String> getSecureFields(PluginKey key) {
		Set<String> fields = new HashSet<>();
		// The configured names are always included, even for a null or unknown key. They default
		// to "password,kafkaPass". Spaces around the commas are trimmed, so "a, b" gives a and b.
		for (String f : Configuration.getInstance().getPropertiesManager().getProperty("plugin.accounts.fieldsToEncrypt", "password,kafkaPass").split(",")) {
			fields.add(f.trim());
		}
		PluginInfo info = key == null ? null : plugins.get(new PluginKey(key.getPluginId()));
		if (info != null && info.getSecureFieldNames() != null) {
			fields.addAll(info.getSecureFieldNames());
		}
		return fields;
	}

	/**
	 * Replaces each secure field of the user data by its encrypted value under name + ENCRYPTED_SUFFIX.
	 *
	 * @return the user data (now encrypted) as a JSON string
	 */
	public String encryptFields(PluginKey key, JSONObject userData) {
		// Null user data is passed through as null.
		if (userData == null) {
			return null;
		}
		// Changes the given object in place. Each plain field is removed after its encrypted copy
		// is put, so password becomes passwordEncrypted__Field__Suffix.
		for (String field : getSecureFields(key)) {
			Object value = userData.get(field);
			// Absent or null fields are left alone. Values that are not strings are encrypted as
			// their toString.
			if (value != null) {
				try {
					userData.put(field + ENCRYPTED_SUFFIX, serviceManager.getZalmeRioEncryptionService().encrypt(value.toString()));
					userData.remove(field);
				} catch (Exception e) {
					log.error("Failed to encrypt field " + field + " of plugin " + key, e);
					throw new IllegalStateException("Failed to encrypt field " + field + " of plugin " + key, e);
				}
			}
		}
		return userData.toJSONString();
	}

	/** Parses stored user data and puts each encrypted field back, decrypted, under its own name. */
	public JSONObject loadUserDataAndDecrypt(String userDataStr, PluginKey key) {
		// Null or empty text gives null. So does any parse, cast or decrypt failure below.
		if (userDataStr == null || userDataStr.isEmpty()) {
			return null;
		}
		try {
			JSONObject userData = (JSONObject) new JSONParser().parse(userDataStr);
			// Iterates over a copy of the keys, because the loop removes and adds entries.
			for (Object k : new ArrayList<Object>(userData.keySet())) {
				String name = (String) k;
				if (name.endsWith(ENCRYPTED_SUFFIX)) {
					String value = serviceManager.getZalmeRioEncryptionService().decrypt((String) userData.remove(name));
					// Strips the suffix, so passwordEncrypted__Field__Suffix gives password. A
					// plain field of that name is overwritten.
					userData.put(name.substring(0, name.length() - ENCRYPTED_SUFFIX.length()), value);
				}
			}
			return userData;
		} catch (Exception e) {
			log.error("Failed to load the user data of plugin " + key, e);
			return null;
		}
	}
}
