package zalmerio.common.assets;

/** The role an asset plays in the system: a definition of assets or a component. */
public enum AssetSystemType
{
	/**
	 * A plain asset has neither of these, so Asset.accept fails any filter by system type.
	 */
	DEFINITION, COMPONENT
}
