package zalmerio.eye.site.ui.grid;

import lombok.Getter;
import lombok.Setter;

/** A column of a grid: its type (1 text, 2 number), title, width (-1 free), whether it holds HTML and its client filter. */
@Getter
@Setter
public class GridColumn
{
	protected int type;
	protected String name;
	/**
	 * -1 leaves the width free; any other value is kept as given.
	 */
	protected int width;
	/**
	 * Off by default, so a cell holds plain text unless this is set.
	 */
	protected boolean HTML = false;
	protected String clientColumnFilter;

	public GridColumn(int type, String name, int width)
	{
		this.type = type;
		this.name = name;
		this.width = width;
	}
}
