/*
 * Checks that TasksHelper builds task models from the tasks file in the test root and filters them
 * for data sync tasks. The test writes that XML itself, with a classKey naming each of the two
 * nested task classes. SyncTask differs from ActionTask only by its type "syncLogs", which is what
 * the "data-sync-tasks" filter keeps.
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;

class TasksHelperTest
{
	public static class ActionTask extends XpoTask
	{
		@Override
		public String getType()
		{
			return "action";
		}

		@Override
		public void execute()
		{
		}
	}

	public static class SyncTask extends ActionTask
	{
		@Override
		public String getType()
		{
			return "syncLogs";
		}
	}

	@Test
	void buildsModelOfTasksInRootAndFiltersDataSyncTasks() throws Exception
	{
		Path root = TestRoot.init();
		Path file = root.resolve(XpoTaskManager.TASKS_FILE);
		Files.createDirectories(file.getParent());
		Files.writeString(file, "<xpoTasks>"
			+ "<xpoTask classKey=\"" + SyncTask.class.getName() + "\" id=\"sync1\" name=\"Sync\" description=\"d1\"/>"
			+ "<xpoTask classKey=\"" + ActionTask.class.getName() + "\" id=\"act1\" name=\"Act\" description=\"d2\"/>"
			+ "</xpoTasks>");
		UserContext system = new UserContext(null);

		TasksHelper helper = new TasksHelper();
		// With a null filter every task is returned, in the order of the file.
		List<TaskModel> all = helper.buildModel(system, (String)null);
		assertEquals(List.of("sync1", "act1"), all.stream().map(TaskModel::getId).toList());
		// The model carries the id, name, description and type read from the file, with both
		// remaining fields null for this task.
		assertEquals(new TaskModel("act1", "Act", "d2", "action", null, null), all.get(1));
		// buildModel also records roles per task id, and act1 gets StaticRoles.EDIT_VIEW.
		assertArrayEquals(StaticRoles.EDIT_VIEW, helper.getRoles().get("act1"));

		// A fresh helper with the "data-sync-tasks" filter keeps only sync1, the task of type
		// syncLogs.
		List<TaskModel> sync = new TasksHelper().buildModel(system, "data-sync-tasks");
		assertEquals(1, sync.size());
		assertEquals("syncLogs", sync.get(0).getType());
		assertEquals("Sync", sync.get(0).getName());
	}
}
