package zalmerio.eye.system.health.repository;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

/** A group of jobs of the jobs manager: how many tasks it has, working, completed and ignored. */
@Getter
@Setter
public class SystemHealthRepositoryJobGroupMngData extends SystemHealthRepositoryJobMngData
{
	private static final long serialVersionUID = 1L;

	protected int tasksCount;
	protected int workingTasksCount;
	protected int completedTasksCount;
	protected int ignoredTasksCount;

	/** A row: type, name, (created time when waiting), number of tasks, working, completed, ignored. */
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel,
			List<GridValue[]> gridTableRows)
	{
		// The name falls back to the key when none is set. The list is mutable so the created time
		// can be added after the name.
		List<String> strings = new ArrayList<>(List.of(type, doHTMLEncoding(getName() != null ? getName() : getKey())));
		// Only a waiting group gets the created-time cell, so its row has seven cells and a
		// working group's six.
		if(!isWorking()) strings.add(SystemHealthHelper.getDateInStringFormat(createdTime));
		strings.addAll(List.of(String.valueOf(tasksCount), String.valueOf(workingTasksCount), String.valueOf(completedTasksCount),
				String.valueOf(ignoredTasksCount)));
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings.toArray(new String[0]), null);
	}
}
