package zalmerio.core.assets;

import java.io.Serializable;

/** The context assets are used in (one context for now: all the assets). */
public class AssetContext implements Serializable
{
	/**
	 * Holds no state; ZalmerioAssetsManager ignores it and uses the "all" context.
	 */
	private static final long serialVersionUID = -1836128917125021404L;
}
