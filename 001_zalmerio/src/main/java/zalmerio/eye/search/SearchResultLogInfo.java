package zalmerio.eye.search;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** What the index search found for one log: the search string its records are filtered by ("*" for all). */
@Getter
@Setter
public class SearchResultLogInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String searchString;

	/**
	 * With no arguments, searchString stays null until it is set.
	 */
	public SearchResultLogInfo()
	{
	}

	public SearchResultLogInfo(String searchString)
	{
		this.searchString = searchString;
	}
}
