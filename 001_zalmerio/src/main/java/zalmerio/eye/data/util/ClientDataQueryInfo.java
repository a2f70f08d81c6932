package zalmerio.eye.data.util;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * What a client reading a log needs of its records: the data of some columns only (their indexes; null for all), and
 * whether the records the filters accept are returned with all their columns (filteredReturnAll).
 */
@Getter
@Setter
public class ClientDataQueryInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected int[] columnsDataOnly;
	protected boolean filteredReturnAll;
}
