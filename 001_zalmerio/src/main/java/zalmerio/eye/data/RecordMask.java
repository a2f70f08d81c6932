package zalmerio.eye.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;

/** The columns of a log's records (RecordMask element: one child per column, name and type attributes). */
public class RecordMask
{
	protected MaskColumn[] columns = new MaskColumn[0];

	public void setColumns(MaskColumn[] columns)
	{
		this.columns = columns;
	}

	public int getCulomnsNumber()
	{
		return columns.length;
	}

	public MaskColumn[] getMaskColumns()
	{
		return columns;
	}

	public MaskColumn getMaskColumn(int index)
	{
		return columns[index];
	}

	/** The index of the first date column, -1 if none. */
	public int getDateColumnIndex()
	{
		for(int i = 0; i < columns.length; i++) if(columns[i] instanceof DateMask) return i;
		return -1;
	}

	/** The index of the date column of the record (the records of a log share their columns), -1 if none. */
	public int getDateColumnIndex(Record record)
	{
		// The record is not read, because all records of a log share the mask's date column.
		return getDateColumnIndex();
	}

	public void setConfiguration(Element elem)
	{
		List<MaskColumn> list = new ArrayList<>();
		// A null element gives no columns.
		for(Node n = elem == null ? null : elem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Text and comment nodes are skipped, and a child element of any name counts as a
			// column.
			if(!(n instanceof Element)) continue;
			Element e = (Element)n;
			String type = e.getAttribute("type");
			// Any type other than "date" or "number", a missing one included, makes a string
			// column.
			MaskColumn column = type.equals("date") ? new DateMask() : type.equals("number") ? new NumberMask() : new StringMask();
			column.setName(e.getAttribute("name"));
			// The category is set only when present; otherwise the column's own default is kept.
			if(e.hasAttribute("category")) column.setCategory(e.getAttribute("category"));
			list.add(column);
		}
		columns = list.toArray(new MaskColumn[0]);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("RecordMask");
		for(MaskColumn column : columns)
		{
			Element e = doc.createElement("MaskColumn");
			e.setAttribute("name", column.getName());
			e.setAttribute("type", column.getType());
			// Omitted when null, so reading it back leaves the category unset.
			if(column.getCategory() != null) e.setAttribute("category", column.getCategory());
			elem.appendChild(e);
		}
		return elem;
	}
}
