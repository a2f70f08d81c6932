package zalmerio.eye.scheduler;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A scheduled operation made of several operations
 */
@Getter
public class MultiScheduledOperation extends XpoScheduledOperation {

	/**
	 * The field is final; the list itself is changed through the getter.
	 */
	private final List<XpoScheduledOperation> schedOps = new ArrayList<>();
}
