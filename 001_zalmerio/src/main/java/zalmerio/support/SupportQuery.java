package zalmerio.support;

import java.util.HashMap;

import lombok.Getter;

/** A query of the support screens: its type (e.g. systemLogs) and data. */
@Getter
public class SupportQuery
{
	protected final String type;
	/**
	 * A raw map; the systemLogs query reads a Set of id strings under "lbmsIds".
	 */
	protected final HashMap data;

	public SupportQuery(String type, HashMap data)
	{
		this.type = type;
		this.data = data;
	}
}
