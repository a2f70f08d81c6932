package zalmerio.eye;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * How a log's columns are shown: for each physical column its virtual (shown) index, -1 when hidden
 * (CustomizationManager element, Column children with physical and virtual attributes).
 */
public class CustomizationManager
{
	protected int[] physical = new int[0];
	protected int[] virtual = new int[0];

	public void setCustomizationColumns(int[] physical, int[] virtual)
	{
		// The arrays pair by index and are expected to have the same length.
		this.physical = physical;
		this.virtual = virtual;
	}

	/** The shown index of the physical column, -1 when it is hidden; a column without customization is shown as is. */
	public int getCustomizedColFromIndex(int index)
	{
		// The first matching entry wins. With physical {2} and virtual {-1}, column 2 is hidden
		// and column 3 still gives 3.
		for(int i = 0; i < physical.length; i++) if(physical[i] == index) return virtual[i];
		return index;
	}

	/** The number of shown columns. */
	public int getTotalVisibleCols()
	{
		int total = 0;
		// Only customized columns are counted: a column with no entry is not included, even though
		// it is shown.
		for(int v : virtual) if(v >= 0) total++;
		return total;
	}

	/** The physical column shown at the given index, -1 when none is. */
	public int getIndexFromCustomizedCol(int customizedIndex)
	{
		for(int i = 0; i < virtual.length; i++) if(virtual[i] == customizedIndex) return physical[i];
		return -1;
	}

	public void setConfiguration(Element elem)
	{
		java.util.List<Element> columns = zalmerio.eye.util.XMLUtil.getChildsElementsByTagName(elem, "Column");
		physical = new int[columns.size()];
		virtual = new int[columns.size()];
		for(int i = 0; i < columns.size(); i++)
		{
			// A missing attribute defaults to the column's position i, which leaves that column
			// where it is.
			physical[i] = zalmerio.eye.util.XMLUtil.getAttribute(columns.get(i), "physical", i);
			virtual[i] = zalmerio.eye.util.XMLUtil.getAttribute(columns.get(i), "virtual", i);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("CustomizationManager");
		for(int i = 0; i < physical.length; i++)
		{
			Element column = doc.createElement("Column");
			column.setAttribute("physical", String.valueOf(physical[i]));
			column.setAttribute("virtual", String.valueOf(virtual[i]));
			elem.appendChild(column);
		}
		return elem;
	}
}
