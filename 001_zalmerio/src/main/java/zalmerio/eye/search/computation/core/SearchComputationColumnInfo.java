package zalmerio.eye.search.computation.core;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;

/** A column a search query names (to show, to format, to compute on): its name and type. */
@Getter
@Setter
public class SearchComputationColumnInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String type;

	public SearchComputationColumnInfo()
	{
	}

	public SearchComputationColumnInfo(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	/** The query that finds this column's data in an event. */
	public SearchDataMetaQuery getMetaQuery()
	{
		// Lookups match on the name alone; the type takes no part, and a new query is made on
		// every call.
		return new SearchDataMetaQuery(name);
	}

	/** The column as a result's meta data describes it. */
	public SearchDataMetaColumnInfo createSearchMetaColumn()
	{
		// A new object on every call, with this column's name and type.
		return new SearchDataMetaColumnInfo(name, type);
	}
}
