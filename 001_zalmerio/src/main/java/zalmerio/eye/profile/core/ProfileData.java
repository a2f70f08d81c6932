package zalmerio.eye.profile.core;

import zalmerio.common.assets.config.BasicAssetData;

/** The data of a user profile asset. */
public class ProfileData extends BasicAssetData
{
	/**
	 * Changing this value makes previously serialized profile data unreadable.
	 */
	private static final long serialVersionUID = -6254094117930465327L;
}
