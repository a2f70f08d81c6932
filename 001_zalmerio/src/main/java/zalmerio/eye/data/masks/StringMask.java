package zalmerio.eye.data.masks;

/** A column of string values. */
public class StringMask extends MaskColumn
{
	public StringMask()
	{
		this.type = "string";
	}

	public StringMask(String name)
	{
		super(name, "string");
	}
}
