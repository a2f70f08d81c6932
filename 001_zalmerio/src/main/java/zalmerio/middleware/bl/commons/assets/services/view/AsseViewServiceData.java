/*
 * Asset definition service data extended with item actions; Jackson omits null fields when
 * serializing, so an unset itemActions is left out of the JSON.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class AsseViewServiceData extends AssetDefinitionServiceData {

	private static final long serialVersionUID = 6955084309690981162L;

	protected AssetsViewActionsWrapper itemActions;

}
