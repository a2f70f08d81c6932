package zalmerio.eye.automation.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/** The server's tasks (xpoTask elements of conf/automation/xposystemtasks.xml): which of them run now (a task runs once at a time). */
public class XpoTaskManager
{
	private static final XpoTaskManager instance = new XpoTaskManager();

	public static final String TASKS_FILE = "conf/automation/xposystemtasks.xml";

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

	/** The tasks the filter accepts (all for no filter) that the user sees. */
	public List<XpoTask> getXpoTasksByFilter(TaskFilter filter, UserContext userContext)
	{
		List<XpoTask> result = new ArrayList<>();
		File file = new File(Configuration.ZALMERIO_ROOT_PATH, TASKS_FILE);
		if(!file.exists()) return result;
		Element root = XMLUtil.parseXML(file.getAbsolutePath()).getDocumentElement();
		for(Element elem : XMLUtil.getElementsByTagName(root, XpoTask.XPO_TASK_TAG))
		{
			XpoTask task = (XpoTask)Configurator.createInstance(elem);
			if(task == null) continue;
			task.setConfiguration(elem);
			if((filter == null || filter.isAccepted(task)) && userContext.isModuleMemberVisible(task.getId())) result.add(task);
		}
		return result;
	}
}
