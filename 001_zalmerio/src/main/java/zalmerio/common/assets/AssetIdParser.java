/*
 * Splits at the first "--" only, so "view--a--b" gives type "view" and basic id "a--b". An id with
 * no separator is its own basic id, with a null type.
 */
package zalmerio.common.assets;

/** Splits an asset id ("type--basicId", as AssetIdBuilder builds it) into its type and basic id. */
public class AssetIdParser
{
	public static final AssetIdParser DEFAULT_PARSER = new AssetIdParser();

	public static final String SEPARATOR = "--";

	public AssetIdParseResponse parse(String id)
	{
		// A null id returns null, so callers must check the result before calling type() or
		// basicId().
		if(id == null)
		{
			return null;
		}
		int index = id.indexOf(SEPARATOR);
		if(index < 0)
		{
			return new AssetIdParseResponse(id, null, id);
		}
		return new AssetIdParseResponse(id, id.substring(0, index), id.substring(index + SEPARATOR.length()));
	}

	public static class AssetIdParseResponse
	{
		protected final String id, type, basicId;

		public AssetIdParseResponse(String id, String type, String basicId)
		{
			this.id = id;
			this.type = type;
			this.basicId = basicId;
		}

		public String id()
		{
			return id;
		}

		public String type()
		{
			return type;
		}

		public String basicId()
		{
			return basicId;
		}
	}
}
