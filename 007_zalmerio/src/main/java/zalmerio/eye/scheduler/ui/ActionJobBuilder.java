package zalmerio.eye.scheduler.ui;

import lombok.Getter;
import lombok.Setter;

/**
 * Builds the action job of a scheduled operation
 */
@Getter
@Setter
public class ActionJobBuilder {

	private String actionId;
}
