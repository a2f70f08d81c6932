package zalmerio.eye.data.source;

import java.io.Serializable;

/**
 * One item read from a data source, with the reference of its position.
 */
public class DataSourceResult implements Serializable {

	private final Object value;
	private final DataReference dataReference;

	public DataSourceResult(Object value, DataReference dataReference) {
		this.value = value;
		this.dataReference = dataReference;
	}

	public Object getValue() {
		return value;
	}

	public DataReference getDataReference() {
		return dataReference;
	}
}
