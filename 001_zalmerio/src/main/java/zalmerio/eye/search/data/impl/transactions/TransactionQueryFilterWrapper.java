package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.site.UserContext;

/**
 * A query condition of a transaction (its start or end rule) and the user it is run for.
 */
public class TransactionQueryFilterWrapper {

	protected final String condition;
	protected UserContext userContext;

	public TransactionQueryFilterWrapper(String condition) {
		this.condition = condition;
	}

	/**
	 * The condition is fixed at construction; only the user is replaced, once per run.
	 */
	public void update(UserContext userContext) {
		this.userContext = userContext;
	}
}
