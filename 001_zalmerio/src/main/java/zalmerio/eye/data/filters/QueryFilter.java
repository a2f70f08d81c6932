package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.util.search.SearchTerm;

/**
 * The records a search string matches: each of its terms (words separated by white space) occurs, case-insensitive,
 * in the text of some column of the record. "*" matches all records.
 */
public class QueryFilter extends AbstractFilter
{
	private static final long serialVersionUID = 1L;

	protected final SearchTerm searchTerm;
	protected final RecordMask recordMask;
	protected final List<AbstractQueryFilter> queryFilters = new ArrayList<>();

	public QueryFilter(String searchTerm, RecordMask recordMask)
	{
		this.searchTerm = new SearchTerm(searchTerm);
		this.recordMask = recordMask;
		// One filter per term, each required; the order of the terms in the string does not
		// matter.
		for(String term : this.searchTerm.getTerms()) queryFilters.add(new TermFilter(term));
	}

	public SearchTerm getSearchTerm()
	{
		return searchTerm;
	}

	/** One filter per term, each over all columns. */
	public List<AbstractQueryFilter> getQueryFilters()
	{
		return queryFilters;
	}

	@Override
	public boolean accept(Record record)
	{
		// All terms must match. A search string with no terms accepts every record, since the loop
		// never runs.
		for(AbstractQueryFilter filter : queryFilters) if(!filter.accept(record)) return false;
		return true;
	}

	/** The records in which one term (lower case) occurs in the text of some column. */
	public static class TermFilter extends AbstractQueryFilter
	{
		private static final long serialVersionUID = 1L;

		protected final String term;

		public TermFilter(String term)
		{
			// No filter columns: the term is looked for in all columns, as isAllColumnsFilter
			// reports.
			super(null);
			this.term = term;
		}

		@Override
		public boolean accept(Record record)
		{
			for(Object field : record.getAllFields())
			{
				// Only the field text is lower-cased here, so the term must already be lower case
				// to match. Null fields are skipped.
				if(field != null && field.toString().toLowerCase().contains(term)) return true;
			}
			return false;
		}
	}
}
