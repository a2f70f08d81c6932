/*
 * Holds the asset references run when an item is clicked (several) or double-clicked (one);
 * Jackson skips whichever is null.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;

import zalmerio.common.assets.AssetRef;

@NoArgsConstructor
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssetsViewActionsWrapper {

    protected Collection<AssetRef<?>> itemClickActions;
    protected AssetRef<?> itemDoubleClickAction;

}
