package zalmerio.eye.data.log.store;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import zalmerio.eye.data.source.DataReference;

/** A position in the log store: a store file (by its number, in the order written) and an offset in it. */
@Getter
@EqualsAndHashCode
@ToString
public class StoreFileDataReference implements DataReference
{
	private static final long serialVersionUID = 1L;

	protected final long fileNumber;
	protected final long offset;

	public StoreFileDataReference(long fileNumber, long offset)
	{
		this.fileNumber = fileNumber;
		this.offset = offset;
	}
}
