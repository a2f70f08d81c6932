package zalmerio.eye.data.store.log;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** How a log is kept in the log store: the columns its store data transformers keep (their indexes). */
@Getter
@Setter
public class LbmPersistencyInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected int[] storeDataTransformersColumns;
}
