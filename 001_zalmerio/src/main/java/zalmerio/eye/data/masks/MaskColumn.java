package zalmerio.eye.data.masks;

import lombok.Getter;
import lombok.Setter;

/** A column of a record mask: its name and type; a merged column keeps the names of the columns merged into it. */
@Getter
@Setter
public class MaskColumn implements Cloneable
{
	public static final String AUDIT_CATEGORY = "audit";

	protected String name;
	protected String type;

	public MaskColumn()
	{
	}

	public MaskColumn(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public Object cloneMaskCol()
	{
		try
		{
			return clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A column of another log with the same name and type is shown in this one. */
	public void mergeWithColumn(MaskColumn column)
	{
	}
}
