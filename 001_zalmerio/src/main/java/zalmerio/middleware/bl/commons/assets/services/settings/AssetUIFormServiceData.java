/*
 * Extends the asset definition service data with a list of form paths, read and written through
 * Lombok accessors.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

@Getter
@Setter
public class AssetUIFormServiceData extends AssetDefinitionServiceData {

	private static final long serialVersionUID = -4873231515199992161L;

	protected List<String> formPaths;


}
