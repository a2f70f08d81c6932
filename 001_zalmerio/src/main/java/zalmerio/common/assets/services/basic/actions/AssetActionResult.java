/*
 * Serializable record of whether an asset action succeeded; Lombok generates its constructors and
 * accessors, and a no-argument instance starts as failed.
 */
package zalmerio.common.assets.services.basic.actions;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The outcome of an asset action. */
@NoArgsConstructor @AllArgsConstructor
@Setter @Getter
public class AssetActionResult implements Serializable
{
	private static final long serialVersionUID = 2794447300137712096L;

	protected boolean success = false;
}
