package zalmerio.eye.automation.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Getter;

/** Task data for one run over several items: the common properties and one child task data per item. */
@Getter
public class MultiTaskData extends TaskData
{
	private static final long serialVersionUID = 1L;

	/**
	 * Filled in order by addChildTaskData. The shared properties stay in the parent TaskData.
	 */
	protected final List<TaskData> childTaskData = new ArrayList<>();

	public MultiTaskData(Properties taskDataProperties)
	{
		super(taskDataProperties);
	}

	public void addChildTaskData(TaskData taskData)
	{
		childTaskData.add(taskData);
	}
}
