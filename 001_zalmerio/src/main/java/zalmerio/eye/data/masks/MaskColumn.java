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
	/** The kinds of data the column holds (e.g. ip, user), for consumers that map columns by kind. */
	protected String[] fieldTypesList;
	/** The categories of the column's values, separated by commas (e.g. a client ip column's). */
	protected String category;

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

	/** The value as the column shows it. */
	public Object format(Object value)
	{
		return value;
	}

	/** The values of this column in a record and its similar records, as the column shows them: the distinct values joined by ", ". */
	public Object formatSimilar(Object[] values)
	{
		java.util.LinkedHashSet<String> shown = new java.util.LinkedHashSet<>();
		for(Object value : values)
		{
			Object formatted = format(value);
			if(formatted != null) shown.add(formatted.toString());
		}
		return String.join(", ", shown);
	}

	/** A column of another log with the same name and type is shown in this one. */
	public void mergeWithColumn(MaskColumn column)
	{
	}
}
