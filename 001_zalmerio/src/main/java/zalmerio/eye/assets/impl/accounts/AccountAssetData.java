/*
 * Basic asset data extended with an account type field, which stays null until set.
 */
package zalmerio.eye.assets.impl.accounts;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.config.BasicAssetData;

public class AccountAssetData extends BasicAssetData {

	private static final long serialVersionUID = 4467133284156083303L;

	@Setter @Getter
	protected String accountType = null;
}
