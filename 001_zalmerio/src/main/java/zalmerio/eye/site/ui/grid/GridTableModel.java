package zalmerio.eye.site.ui.grid;

import org.apache.log4j.Logger;

import lombok.Getter;
import lombok.Setter;

/** A grid for the UI: columns, rows and the values of their cells; subclasses fill them in init. */
@Getter
@Setter
public class GridTableModel
{
	protected Logger log = Logger.getLogger(getClass());
	protected GridColumn[] columns;
	protected GridRow[] rows;
	protected GridValue[][] data;

	public int getColumnsCount()
	{
		// Zero, not an exception, while the columns are not set yet.
		return columns == null ? 0 : columns.length;
	}

	/**
	 * Does nothing here; subclasses fill the columns, rows and data.
	 */
	public void init()
	{
	}
}
