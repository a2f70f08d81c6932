package zalmerio.eye.automation.tasks;

/** Chooses tasks (e.g. by type). */
public interface TaskFilter
{
	/**
	 * True keeps the task. XpoTaskManager calls it for each task read from its file.
	 */
	public boolean isAccepted(XpoTask task);
}
