package zalmerio.eye.util.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A search string and its terms: the words separated by white space, each to occur (case-insensitive) in the text
 * searched. "*" (or an empty string) means all: it has no terms.
 */
public class SearchTerm implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String ALL = "*";

	protected final String text;
	protected final List<String> terms = new ArrayList<>();

	public SearchTerm(String text)
	{
		// A null text becomes "" and the text is trimmed, so " * " also means all.
		this.text = text == null ? "" : text.trim();
		if(!this.text.equals(ALL))
		{
			// An empty text splits into one empty string, which is skipped, so it leaves no terms.
			for(String term : this.text.split("\\s+")) if(!term.isEmpty()) terms.add(term.toLowerCase());
		}
	}

	public String getText()
	{
		return text;
	}

	/** The terms in lower case, in the order of the search string. */
	public List<String> getTerms()
	{
		return terms;
	}

	/** True when the text holds every term (case-insensitive). */
	public boolean matches(String value)
	{
		// With no terms every value matches. A null value is searched as "", so it matches only
		// when there are no terms.
		String lower = value == null ? "" : value.toLowerCase();
		for(String term : terms) if(!lower.contains(term)) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
