/*
 * Builds the grid models of the system health screen and writes them as HTML tables. A caller sets
 * the columns from names and pixel widths, adds rows of string values with optional cell styles,
 * moves the rows into the model with initGridTableModelData, then writes the table. Writing stores
 * the row count back into the widget table data, which also chooses whether and how that count is
 * shown below the table.
 */
package zalmerio.eye.system.health.ui;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

/** Writes the grids of the system health screen as HTML tables. */
public class SystemHealthViewHelper
{
	/** Text columns of the given names; a width is kept in pixels ("120px"), an empty one leaves the column free. */
	public static void updateGridTableModelColumns(GridTableModel model, String[] names, String[] widths)
	{
		GridColumn[] columns = new GridColumn[names.length];
		for(int i = 0; i < names.length; i++)
		{
			// "120px" becomes 120; a null widths array, or one shorter than names, leaves the
			// column free (-1). A width that is not a number throws NumberFormatException.
			String width = widths != null && i < widths.length ? widths[i].replace("px", "").trim() : "";
			columns[i] = GridTableHelper.createGridColumn(1, names[i], width.isEmpty() ? -1 : Integer.parseInt(width));
			// Cell values are written as markup, not escaped, so the repository rows encode their
			// names themselves.
			columns[i].setHTML(true);
		}
		model.setColumns(columns);
	}

	public static void addGridTableModelRow(List<GridValue[]> rows, String[] values, String[] styles)
	{
		GridValue[] row = new GridValue[values.length];
		for(int i = 0; i < values.length; i++)
		{
			row[i] = new GridValue(values[i]);
			// When styles is given it needs one entry per value; a null entry leaves that cell
			// unstyled.
			row[i].setStyle(styles == null ? null : styles[i]);
		}
		rows.add(row);
	}

	public static void initGridTableModelData(GridTableModel model, List<GridValue[]> rows)
	{
		model.setData(rows.toArray(new GridValue[0][]));
	}

	/** The grid as an HTML table with the widget table's id, and the number of its rows when the widget shows it. */
	public static void updateGridTableModelHtmlDescriptionData(StringBuilder buffer, SystemHealthUIRequest uiRequest, GridTableModel model,
			SystemHealthUIWidgetTableData widgetTableData)
	{
		// A model with no data yields a header-only table and a count of 0.
		GridValue[][] data = model.getData() == null ? new GridValue[0][] : model.getData();
		widgetTableData.setNumberOfResults(data.length);
		buffer.append("<table id=\"").append(widgetTableData.getWidgetTableId()).append("\" class=\"SYSTEM_HEALTH_TABLE\"><tr>");
		for(GridColumn column : model.getColumns())
		{
			// Header names are escaped; a width is written only when positive, so free columns get
			// none.
			buffer.append("<th").append(column.getWidth() > 0 ? " width=\"" + column.getWidth() + "px\"" : "").append(">")
					.append(StringEscapeUtils.escapeHtml4(column.getName())).append("</th>");
		}
		buffer.append("</tr>");
		for(GridValue[] row : data)
		{
			buffer.append("<tr>");
			for(GridValue value : row)
			{
				// A null cell or value gives an empty cell; the value text is appended as it is.
				buffer.append("<td").append(value == null || value.getStyle() == null ? "" : " style=\"" + value.getStyle() + "\"").append(">")
						.append(value == null || value.getValue() == null ? "" : value.getValue()).append("</td>");
			}
			buffer.append("</tr>");
		}
		buffer.append("</table>");
		if(widgetTableData.isShowNumberOfResults())
		{
			// A count of 1 takes the singular text, any other count, 0 included, the plural.
			buffer.append("<div class=\"SYSTEM_HEALTH_RESULTS\">").append(data.length).append(" ")
					.append(data.length == 1 ? widgetTableData.getResultsSingularText() : widgetTableData.getResultsPluralText()).append("</div>");
		}
	}
}
