/*
 * Outcome of an asset action: the assets it changed, a result, a success flag and any error
 * messages.
 */
package zalmerio.common.assets.services.basic.actions;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import zalmerio.common.assets.Asset;

@Builder
@NoArgsConstructor @AllArgsConstructor
@Setter @Getter
public class AssetActionResponse<A extends Asset<?>> implements Serializable {

	private static final long serialVersionUID = -1518845339885980008L;
	
	
	protected Collection<A> updatedAssets;
	protected AssetActionResult result = null;
	/**
	 * Starts false, so a response from the constructor or the builder counts as failed until
	 * success is set.
	 */
	protected boolean success = false;
	protected List<String> errorMessages = null;
	
}
