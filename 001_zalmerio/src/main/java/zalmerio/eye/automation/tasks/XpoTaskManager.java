package zalmerio.eye.automation.tasks;

import java.util.HashSet;
import java.util.Set;

/** The server's tasks: which of them run now (a task runs once at a time). */
public class XpoTaskManager
{
	private static final XpoTaskManager instance = new XpoTaskManager();

	protected final Set<String> runningTasks = new HashSet<>();

	public static XpoTaskManager getInstance()
	{
		return instance;
	}

	public synchronized boolean registerRunningTask(XpoTask task)
	{
		return runningTasks.add(task.getId());
	}

	public synchronized void unRegisterRunningTask(XpoTask task)
	{
		runningTasks.remove(task.getId());
	}

}
