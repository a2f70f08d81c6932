/*
 * Subtype of the definition service data that adds no fields, only its own serial version.
 */
package zalmerio.common.assets.definition.config;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class AssetDefinitionManagerServiceData extends AssetDefinitionServiceData {

	private static final long serialVersionUID = 3368658048054418080L;
	
}
