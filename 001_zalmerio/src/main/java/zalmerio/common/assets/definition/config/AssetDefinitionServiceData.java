/*
 * Service configuration that Jackson reads polymorphically, choosing the subtype from the logical
 * name in the "type" property and using this class when that property is absent.
 */
package zalmerio.common.assets.definition.config;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.config.BasicAssetData;

@NoArgsConstructor
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property="type", visible=false, defaultImpl=AssetDefinitionServiceData.class)
public class AssetDefinitionServiceData extends BasicAssetData {
	
	private static final long serialVersionUID = 3185632124841421839L;


	/**
	 * Since visible is false, Jackson uses the "type" property only to pick the subtype and does
	 * not set this field from it.
	 */
	@Setter @Getter
	protected String type = null;
	
	@Setter @Getter
	protected String implClass = null;
	
	@Setter @Getter
	protected JsonNode node = null;

	
}
