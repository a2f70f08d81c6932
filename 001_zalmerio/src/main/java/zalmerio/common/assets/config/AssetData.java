package zalmerio.common.assets.config;

import java.io.Serializable;

/** The data of an asset. */
public interface AssetData extends Serializable, Cloneable
{
}
