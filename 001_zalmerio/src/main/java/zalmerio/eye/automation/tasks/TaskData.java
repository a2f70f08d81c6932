package zalmerio.eye.automation.tasks;

import java.io.Serializable;
import java.util.Properties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Data a task runs with, as properties ([NAME] keys the task's texts refer to). */
@Getter
@Setter
@NoArgsConstructor
public class TaskData implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected Properties taskDataProperties = new Properties();

	public TaskData(Properties taskDataProperties)
	{
		// The given Properties is kept, not copied, and null replaces the default empty set.
		this.taskDataProperties = taskDataProperties;
	}
}
