/*
 * Static factory building a grid column from type, title and width.
 */
package zalmerio.eye.site.ui.grid;

/** Helpers to build grids. */
public class GridTableHelper
{
	public static GridColumn createGridColumn(int type, String name, int width)
	{
		return new GridColumn(type, name, width);
	}
}
