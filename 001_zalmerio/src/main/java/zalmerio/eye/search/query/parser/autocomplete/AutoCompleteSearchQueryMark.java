package zalmerio.eye.search.query.parser.autocomplete;

/** The kind of part of a search query an autocomplete suggestion completes. */
public class AutoCompleteSearchQueryMark
{
	/** A suggestion of no particular kind. */
	public static final int NO_TYPE = 0;
}
