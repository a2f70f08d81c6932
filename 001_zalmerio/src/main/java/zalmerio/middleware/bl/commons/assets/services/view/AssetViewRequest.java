/*
 * Empty request type with only a no-argument constructor and no fields.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class AssetViewRequest {

}
