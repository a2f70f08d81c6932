package zalmerio.common.assets;

/** Builds the id of an asset from its type and own id: "type--id" (the type alone when there is no id), as AssetIdParser reads it. */
public class AssetIdBuilder
{
	protected String type;
	protected String id;

	public static AssetIdBuilder newBuilder()
	{
		return new AssetIdBuilder();
	}

	public AssetIdBuilder type(String type)
	{
		this.type = type;
		return this;
	}

	public AssetIdBuilder id(String id)
	{
		this.id = id;
		return this;
	}

	public String build()
	{
		// A null id gives the type alone. For example, type "view" and id "a1" give "view--a1".
		return id == null ? type : type + AssetIdParser.SEPARATOR + id;
	}
}
