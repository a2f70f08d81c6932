/*
 * Groups the assets of a definition into JSON files of up to maxItemsPerFile each, with the same
 * ".json" suffix, root-resolved directories and implName-aware mapper as the one-file-per-asset
 * manager.
 */
package zalmerio.core.assets.cruder.confmanager;

import java.util.List;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;
import zalmerio.eye.common.confmanager.files.InitMultiFileConfManagerRequest;
import zalmerio.eye.common.confmanager.files.MultiItemFileBasedConfManager;

/** Keeps the assets of a definition in JSON files of up to maxItemsPerFile assets each. */
public class MultiItemFileBasedAssetsConfManager<A extends Asset<?>> extends MultiItemFileBasedConfManager<A> {

	public MultiItemFileBasedAssetsConfManager(AssetDefinition<A> assetDefinition, int maxItemsPerFile,
			List<FilesHandlerConf> filesHandlerConfs) {
		// The inherited mapper is assigned before init, so the request is handled with it.
		mapper = FileBasedAssetsConfManager.mapper();
		init(new InitMultiFileConfManagerRequest<>(FileBasedAssetsConfManager.FILE_TYPE,
				FileBasedAssetsConfManager.resolve(filesHandlerConfs), assetDefinition.getBasicAssetClass(), maxItemsPerFile));
	}
}
