/*
 * A checked exception that carries the limit and the value that went over it; both are also
 * written into the message.
 */
package zalmerio.eye.automation.tasks.logssync;

import lombok.Getter;

class LimitExceededException extends Exception {
	@Getter
	private long limit;
	@Getter
	private long value;

	public LimitExceededException(long limit, long value) {
		super("Value " + value + " exceeds " + limit + " limit");
		this.limit = limit;
		this.value = value;
	}
}
