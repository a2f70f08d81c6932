/*
 * Data for an asset service: a free-form JSON config and a list of implementation registrations
 * that AssetService passes to the assets loader.
 */
package zalmerio.common.assets.services.basic;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.config.BasicAssetData;

@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssetDefinitionServiceData extends BasicAssetData {

		private static final long serialVersionUID = 3185632124841421839L;
		
		@Setter @Getter
		protected JsonNode config = null;
		
		/**
		 * Null is allowed here; registerExternalAssetsImplementations then registers nothing.
		 */
		@Setter @Getter
		protected List<AssetImplRegistration> registrationRefs;
		
}
