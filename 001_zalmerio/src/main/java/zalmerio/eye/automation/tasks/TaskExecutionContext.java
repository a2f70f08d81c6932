package zalmerio.eye.automation.tasks;

import lombok.AllArgsConstructor;
import lombok.Getter;

import zalmerio.eye.site.UserContext;

/** The user a task is run for. */
@Getter
@AllArgsConstructor
public class TaskExecutionContext
{
	/**
	 * XpoTask.execute(context) ignores this by default.
	 */
	private final UserContext userContext;
}
