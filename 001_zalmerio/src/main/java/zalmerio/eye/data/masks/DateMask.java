package zalmerio.eye.data.masks;

/** A column of date values. */
public class DateMask extends MaskColumn
{
	public DateMask()
	{
		this.type = "date";
	}

	public DateMask(String name)
	{
		super(name, "date");
	}
}
