package zalmerio.eye.site.ui.grid;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/** A row of a grid: its id and the data the client gets with it. */
@Getter
@Setter
public class GridRow
{
	protected final String id;
	/**
	 * Stays null until set, and then no extra data goes with the row.
	 */
	protected Properties userData;

	public GridRow(String id)
	{
		this.id = id;
	}
}
