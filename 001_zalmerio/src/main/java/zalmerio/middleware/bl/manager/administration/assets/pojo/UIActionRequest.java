/*
 * Request payload pairing an asset filter with a raw JSON node.
 */
package zalmerio.middleware.bl.manager.administration.assets.pojo;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.AssetFilter;

@Setter
@Getter
public class UIActionRequest {

	protected AssetFilter assetFilter; 
	
	protected JsonNode jsonNode;
	
}
