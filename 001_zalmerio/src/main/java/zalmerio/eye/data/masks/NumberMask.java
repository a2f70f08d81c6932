package zalmerio.eye.data.masks;

/** A column of number values. */
public class NumberMask extends MaskColumn
{
	public NumberMask()
	{
		this.type = "number";
	}

	public NumberMask(String name)
	{
		super(name, "number");
	}
}
