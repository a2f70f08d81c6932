/*
 * Empty base for asset data, giving subclasses a no-arg constructor, a self-typed clone and JSON
 * output that skips null fields.
 */
package zalmerio.common.assets.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.NoArgsConstructor;

@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BasicAssetData implements AssetData {
	
	private static final long serialVersionUID = 9115145345741058357L;

	@Override
	public BasicAssetData clone() throws CloneNotSupportedException {
		return (BasicAssetData) super.clone();
	}
	
}
