package zalmerio.eye.profile.core;

import zalmerio.common.assets.BasicAsset;

/** A user profile, kept as an asset. */
public class Profile extends BasicAsset<ProfileData>
{
	/**
	 * Changing this value makes previously serialized profiles unreadable.
	 */
	private static final long serialVersionUID = 1960183306718101389L;
}
