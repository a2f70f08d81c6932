package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * The filter collections of a log (FilterManager element, FilterCollection children with id and name) and the active
 * one. The records of the log are read through the active collection and the transient ones.
 */
public class FilterManager
{
	protected final List<FilterCollection> filterCollections = new ArrayList<>();
	@Getter
	@Setter
	protected String activeFilterId;

	public List<FilterCollection> getFilterCollections()
	{
		return filterCollections;
	}

	/** Adds a collection; a transient one replaces the transient one of the same name. */
	public void addFilterCollection(FilterCollection collection)
	{
		// Non-transient collections are added even if one with the same id or name exists.
		if(collection.isTransientFilter()) filterCollections.removeIf(c -> c.isTransientFilter() && Objects.equals(c.getName(), collection.getName()));
		filterCollections.add(collection);
	}

	public FilterCollection getFilterCollectionById(String id)
	{
		// A null id matches nothing, and the first collection with a matching id wins.
		for(FilterCollection collection : filterCollections) if(id != null && id.equals(collection.getId())) return collection;
		return null;
	}

	/** The collections the records of the log are read through: the active one and the transient ones. */
	public List<FilterCollection> getAppliedFilterCollections()
	{
		List<FilterCollection> result = new ArrayList<>();
		for(FilterCollection collection : filterCollections)
		{
			// Transient collections always apply, whether or not a collection is active.
			if(collection.isTransientFilter() || (activeFilterId != null && activeFilterId.equals(collection.getId()))) result.add(collection);
		}
		return result;
	}

	/** The search strings of the query filters of the applied collections, as one search term; null if there are none. */
	public SearchTerm getFilterEntriesAsSearchTerm()
	{
		StringBuilder text = new StringBuilder();
		for(FilterCollection collection : getAppliedFilterCollections())
		{
			List<AbstractFilter> queries = collection.getByName("QueryFilter");
			// Each filter named QueryFilter is cast to QueryFilter. The texts are joined by single
			// spaces, e.g. "error" and "db" give "error db".
			for(int i = 0; queries != null && i < queries.size(); i++) text.append(text.length() > 0 ? " " : "").append(((QueryFilter)queries.get(i)).getSearchTerm().getText());
		}
		return text.length() == 0 ? null : new SearchTerm(text.toString());
	}

	public void setConfiguration(Element elem, RecordMask mask)
	{
		// Cleared first, so reading replaces every collection rather than adding to them.
		filterCollections.clear();
		for(Element e : XMLUtil.getChildsElementsByTagName(elem, "FilterCollection"))
		{
			FilterCollection collection = new FilterCollection();
			collection.setId(e.getAttribute("id"));
			collection.setName(e.getAttribute("name"));
			// Collections read here have an id and a name but no filters.
			filterCollections.add(collection);
		}
		activeFilterId = XMLUtil.getAttribute(elem, "activeFilterId", null);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("FilterManager");
		if(activeFilterId != null) elem.setAttribute("activeFilterId", activeFilterId);
		for(FilterCollection collection : filterCollections)
		{
			Element e = doc.createElement("FilterCollection");
			e.setAttribute("id", collection.getId());
			e.setAttribute("name", collection.getName());
			elem.appendChild(e);
		}
		return elem;
	}
}
