/*
 * Response that holds a single ZalmerioView, with a Lombok-generated getter and setter and no
 * other logic.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

@Getter
@Setter
public class AssetViewResponse {

	protected ZalmerioView view;

}
