package zalmerio.eye.site.ui.grid;

import lombok.Getter;
import lombok.Setter;

/** A value of a grid cell. */
@Getter
public class GridValue
{
	protected final String value;
	@Setter
	protected String style;

	public GridValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Only the value, so the style never appears in the cell text.
		return value;
	}
}
