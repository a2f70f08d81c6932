/*
 * Generic asset that acts as a service for assets of type A and keeps a link to their definition.
 * registerExternalAssetsImplementations walks the registration list in the service data and passes
 * each entry to registerExternalAssetImplementation. That method gives the entry's name and class
 * to the AssetsLoaderHelper singleton.
 */
package zalmerio.common.assets.services.basic;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.extern.log4j.Log4j;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.BasicAsset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.util.AssetsLoaderHelper;

/**
 * Base asset acting as a service; its data may list asset implementation
 * classes to register with the assets loader.
 */
@Log4j
public class AssetService<A extends Asset<?>, D extends AssetDefinitionServiceData> extends BasicAsset<D> {


	/**
	 * Transient and hidden from JSON, so it is null after Java deserialization and never appears
	 * in JSON output.
	 */
	protected transient AssetDefinition<A> definition = null;

	@JsonIgnore
	public AssetDefinition<A> getDefinition() {
		return definition;
	}
	
	@JsonIgnore
	public void setDefinition(AssetDefinition<A> definition) {
		this.definition = definition;
	}


	private static final long serialVersionUID = -4659988465333670184L;
	
	
	@Override
	public AssetService<A, D> clone() throws CloneNotSupportedException {
		return (AssetService<A, D>) super.clone();
	}
	
	protected void registerExternalAssetsImplementations() {
		if (data != null) {
			// Null data or a null list both mean nothing is registered.
			List<AssetImplRegistration> registrationRefs = ((AssetDefinitionServiceData)data).getRegistrationRefs(); 
			if (registrationRefs != null)
				for (AssetImplRegistration registrationRef : registrationRefs) {
					registerExternalAssetImplementation(registrationRef);
				}
		}
	}
	
	protected void registerExternalAssetImplementation(AssetImplRegistration registrationRef) {
		// Each failure is logged and swallowed, so one bad entry does not stop the entries after
		// it from being registered.
		try {
			AssetsLoaderHelper.getInstance().registerClass(
								registrationRef.getImplName(), 
								registrationRef.getImplClass()
							);
		} catch (Exception e) {
			log.error("Failed to register asset implementation for " +registrationRef.getImplName()+ " - " +registrationRef.getImplClass(), e);
		}
	}
	
}
