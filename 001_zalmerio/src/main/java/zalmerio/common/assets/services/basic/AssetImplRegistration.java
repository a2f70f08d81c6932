/*
 * Name and class pair that AssetService registers with the assets loader helper.
 */
package zalmerio.common.assets.services.basic;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class AssetImplRegistration {
	@Setter @Getter
	protected String implName;
	@Setter @Getter
	protected String implClass;
}
