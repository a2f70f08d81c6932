package zalmerio.eye.automation.tasks;

/** Accepts the tasks of one type. */
public class GenericTaskFilter implements TaskFilter
{
	protected final String type;

	public GenericTaskFilter(String type)
	{
		this.type = type;
	}

	@Override
	public boolean isAccepted(XpoTask task)
	{
		// A task whose type is null is never accepted.
		return type.equals(task.getType());
	}
}
