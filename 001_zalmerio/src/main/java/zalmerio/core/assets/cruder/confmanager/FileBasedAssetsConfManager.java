/*
 * Stores the assets of one definition as pretty-printed JSON files through the inherited
 * file-based conf manager. The constructor takes the shared asset mapper, roots each relative
 * directory under the configured root path, builds the init request from the ".json" suffix and
 * the definition's basic asset class, and only then calls init. Loading reads the file named by
 * the request key into that class, and persisting writes the wrapper's content, both through the
 * same implName-aware mapper.
 */
package zalmerio.core.assets.cruder.confmanager;

import java.io.File;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.config.Configuration;
import zalmerio.core.assets.util.AssetsLoaderHelper;
import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.common.confmanager.LoadObjectRequest;
import zalmerio.eye.common.confmanager.files.AbstractFileBasedConfManager;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;
import zalmerio.eye.common.confmanager.files.InitFileConfManagerRequest;
import zalmerio.eye.util.JSONUtil;

/** Keeps each asset of a definition in a JSON file of its own, the file named by the asset id. */
public class FileBasedAssetsConfManager<A extends Asset<?>> extends AbstractFileBasedConfManager<A> {

	public static final String FILE_TYPE = ".json";

	protected final ObjectMapper mapper;

	public FileBasedAssetsConfManager(AssetDefinition<A> assetDefinition, List<FilesHandlerConf> filesHandlerConfs) {
		// The mapper and the init request are both set before init() runs, so init finds them in
		// place.
		mapper = mapper();
		setInitRequest(new InitFileConfManagerRequest<>(FILE_TYPE,
				resolve(filesHandlerConfs), assetDefinition.getBasicAssetClass()));
		init();
	}

	/** The assets mapper (it reads each asset as the implementation its implName names). */
	protected static ObjectMapper mapper() {
		return AssetsLoaderHelper.getInstance().getGlobalJsonMapper();
	}

	/** The confs with their relative directories taken under the root. */
	protected static List<FilesHandlerConf> resolve(List<FilesHandlerConf> filesHandlerConfs) {
		// The confs are changed in place and the same list is returned; for example "assets/"
		// becomes ZALMERIO_ROOT_PATH + "assets/" by plain concatenation with no separator added,
		// while "/data/assets" is kept as is.
		for (FilesHandlerConf conf : filesHandlerConfs) {
			conf.setDirPathTemplates(conf.getDirPathTemplates().stream()
					.map(dir -> new File(dir).isAbsolute() ? dir : Configuration.ZALMERIO_ROOT_PATH + dir)
					.collect(Collectors.toList()));
		}
		return filesHandlerConfs;
	}

	protected static String write(ObjectMapper mapper, Object content) {
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(content);
		} catch (JsonProcessingException e) {
			// The checked exception is wrapped as unchecked so this helper fits inside the
			// persistence Function.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	protected A loadObj(LoadObjectRequest<String> request) {
		// The request key is passed as the file to read.
		return JSONUtil.readFromFile(mapper.constructType(initRequest.getClazz()), request.getKey(), mapper);
	}

	@Override
	protected String getIdFromKeyAndObject(String key, A asset) {
		// The stored id comes from the asset itself, and the key is ignored.
		return asset.id();
	}

	@Override
	protected Function<CachedFileWrapper<A>, String> getContentPersistenceFunc() {
		return wrapper -> write(mapper, wrapper.getContent());
	}
}
