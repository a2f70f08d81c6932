package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;

/** The filter collections of a log (FilterManager element, FilterCollection children with id and name) and the active one. */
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

	public void addFilterCollection(FilterCollection collection)
	{
		filterCollections.add(collection);
	}

	public void setConfiguration(Element elem, RecordMask mask)
	{
		filterCollections.clear();
		for(Element e : XMLUtil.getChildsElementsByTagName(elem, "FilterCollection"))
		{
			FilterCollection collection = new FilterCollection();
			collection.setId(e.getAttribute("id"));
			collection.setName(e.getAttribute("name"));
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
