package zalmerio.eye.search.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A column of a search result's meta data: its name and type. */
@Getter
@Setter
public class SearchDataMetaColumnInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String type;

	/**
	 * Leaves name and type null; a null name never matches in getColumnIndexByMeta.
	 */
	public SearchDataMetaColumnInfo()
	{
	}

	public SearchDataMetaColumnInfo(String name, String type)
	{
		this.name = name;
		this.type = type;
	}
}
