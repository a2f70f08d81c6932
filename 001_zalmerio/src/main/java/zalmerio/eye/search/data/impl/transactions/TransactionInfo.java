package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * What a transaction search joins events by.
 */
@Getter
@Setter
public class TransactionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts false; only the setter turns time-frame support on.
	 */
	protected boolean supportTimeFrames = false;
}
