/*
 * Asset definition service data extended by one field, a reference to an AssetCruderCreator. It
 * starts as null and has a plain getter and setter.
 */
package zalmerio.core.assets.cruder;

import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

public class AssetCruderServiceData extends AssetDefinitionServiceData {
	
	private static final long serialVersionUID = -1444858391100590106L;
	
	protected AssetRef<AssetCruderCreator> cruderRef;
	
	public AssetCruderServiceData() {
	}
	public void setCruderRef(AssetRef<AssetCruderCreator> cruderRef) {
		this.cruderRef = cruderRef;
	}
	
	public AssetRef<AssetCruderCreator> getCruderRef() {
		return cruderRef;
	}

}
