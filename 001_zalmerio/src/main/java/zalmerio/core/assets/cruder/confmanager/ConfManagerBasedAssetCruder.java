/*
 * Stores assets of one type through a file-backed ConfManager that is chosen in init. init checks
 * the file handler configs and the asset definition, then picks one item per file or several per
 * file. Add and update write through with the true flag. Removal by id goes through at once, while
 * removal by filter removes each match and then persists once. If init fails, the error is only
 * logged and confManager stays null, so later calls throw NullPointerException.
 */
package zalmerio.core.assets.cruder.confmanager;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.config.Configuration;
import zalmerio.core.assets.cruder.AbstractAssetCruder;
import zalmerio.eye.common.confmanager.ConfManager;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;

@Log4j
public class ConfManagerBasedAssetCruder<A extends Asset<?>> extends AbstractAssetCruder<A> {
	
	@JsonIgnore
	protected ConfManager<String, A> confManager = null;
	
	@Setter
	protected List<FilesHandlerConf> filesHandlerConfs = null;
	
	@Setter
	protected int maxItemsPerFile = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("assets.cruder.file.maxItemsPerFile", 100);
	
	@Override
	public void init() {
		super.init();
		AssetDefinition<A> assetDefinition = getAssetDefinition();
		
		try {
			// These exceptions are caught just below and only logged.
			if (CollectionUtils.isEmpty(filesHandlerConfs)) {
				throw new AssetRuntimeException("No filesHandlerConfs provided for " + (assetDefinition == null ? "no assetDefinition" : assetDefinition.getAssetType()));
			}
			if (assetDefinition == null) {
				throw new AssetRuntimeException("No assetDefinition provided");
			}
			
			// For example, 0 or 1 gives one asset per file, while 100 lets a file hold up to 100
			// assets.
			if (maxItemsPerFile < 2) {
				confManager = new FileBasedAssetsConfManager<>(assetDefinition, filesHandlerConfs);
				
			} else {
				confManager = new MultiItemFileBasedAssetsConfManager<>(assetDefinition, maxItemsPerFile,
						filesHandlerConfs);
			}
			
		} catch (Throwable t) {
			log.error("Could not create asset manager for className = " + (assetDefinition == null ? "null" : assetDefinition.getBasicAssetClass().getName()), t);
		}
	}
	
	
	@Override
	public void addAsset(A asset) {
		// Add and update make the identical call keyed by asset.id().
		confManager.setObject(asset.id(), asset, true);
	}
	
	
	@Override
	public void updateAsset(A asset) {
		confManager.setObject(asset.id(), asset, true);
	}
	
	@Override
	public boolean removeAsset(AssetFilter filter) {
		// Returns true in every case, even when nothing matched.
		if (filter.getAssetId() != null) {
			confManager.removeObject(filter.getAssetId(), true);
			return true;
		}
		
		Collection<A> assets = this.assetsSearch(filter);
		assets.forEach(asset -> {
			confManager.removeObject(asset.id());
		});
		
		// Persists only if the filter matched something.
		if (CollectionUtils.isNotEmpty(assets)) {
			confManager.persist();
		}
		return true;
	}
	
	@Override
	public Collection<A> assetsSearch(AssetFilter filter) {
		if (filter.getAssetId() != null) {
			A asset = (A) confManager.getObjectById(filter.getAssetId());
			// A lookup by id returns null rather than an empty collection when nothing is found.
			return asset == null ? null : Collections.singleton(asset);
		}
		
		// Otherwise returns a Set, in no defined order, of every stored asset the filter accepts.
		return confManager.getAll().values().stream().filter(asset -> asset.accept(filter)).collect(Collectors.toSet());
	}
	
	@Override
	public A assetSearch(String id) {
		return (A) confManager.getObjectById(id);
	}
}
