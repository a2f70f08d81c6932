/*
 * Response wrapper that carries one DataForm, read and written through Lombok-generated accessors.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.commons.forms.pojo.DataForm;

@Getter
@Setter
public class AssetUIFormResponse {

	protected DataForm dataForm;

}
