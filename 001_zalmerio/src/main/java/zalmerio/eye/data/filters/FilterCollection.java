package zalmerio.eye.data.filters;

import lombok.Getter;
import lombok.Setter;

/** A named set of filters of a log. */
@Getter
@Setter
public class FilterCollection implements Cloneable
{
	protected String id;
	protected String name;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
