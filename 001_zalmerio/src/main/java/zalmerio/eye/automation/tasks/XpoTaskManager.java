/*
 * Keeps the server's tasks as xpoTask elements of one XML file under the root path, and keeps them
 * scheduled. The single instance, on first use, reads every saved task and schedules the active
 * ones. addXpoTask and removeTask rewrite the file and then reschedule, unscheduling the old copy
 * of the task. The read methods parse the file again on each call. The set of running task ids is
 * guarded by the instance lock, so a task id can be registered only once until it is unregistered.
 */
package zalmerio.eye.automation.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/** The server's tasks (xpoTask elements of conf/automation/xposystemtasks.xml): which of them run now (a task runs once at a time). */
public class XpoTaskManager
{
	private static XpoTaskManager instance;

	public static final String TASKS_FILE = "conf/automation/xposystemtasks.xml";

	/**
	 * Keyed by task id, so two task objects with the same id count as the same running task.
	 */
	protected final Set<String> runningTasks = new HashSet<>();

	/** The manager; made at the program's start, when it schedules the saved tasks. */
	public static synchronized XpoTaskManager getInstance()
	{
		if(instance == null)
		{
			instance = new XpoTaskManager();
			File file = new File(Configuration.ZALMERIO_ROOT_PATH, TASKS_FILE);
			if(file.exists())
				for(Element elem : XMLUtil.getElementsByTagName(XMLUtil.parseXML(file.getAbsolutePath()).getDocumentElement(), XpoTask.XPO_TASK_TAG))
					instance.schedule(null, instance.toTask(elem));
		}
		return instance;
	}

	public synchronized boolean registerRunningTask(XpoTask task)
	{
		// Set.add returns false when the id is already there, which tells the caller the task
		// already runs.
		return runningTasks.add(task.getId());
	}

	public synchronized void unRegisterRunningTask(XpoTask task)
	{
		runningTasks.remove(task.getId());
	}

	public synchronized boolean isRegistered(String taskId)
	{
		return runningTasks.contains(taskId);
	}

	/** The task of the given id, null when there is none. */
	public XpoTask getXpoTaskById(String taskId)
	{
		File file = new File(Configuration.ZALMERIO_ROOT_PATH, TASKS_FILE);
		// Guards getTaskElement, which calls equals on the id and needs it non-null.
		if(taskId == null || !file.exists()) return null;
		Element elem = getTaskElement(XMLUtil.parseXML(file.getAbsolutePath()).getDocumentElement(), taskId);
		return elem == null ? null : toTask(elem);
	}

	private XpoTask toTask(Element elem)
	{
		XpoTask task = (XpoTask)Configurator.createInstance(elem);
		if(task != null) task.setConfiguration(elem);
		return task;
	}

	/** The task's schedule runs it (an ActionJob) on the program's scheduler while active; the old schedule is removed. */
	private void schedule(Element old, XpoTask task)
	{
		// The old element has already been detached from the document by the caller, but it can
		// still be read to rebuild the old task and find its schedule id.
		XpoTask oldTask = old == null ? null : toTask(old);
		if(oldTask != null && oldTask.getSchedOp() != null) ZalmeRioScheduleFactory.getSchdulingManager().unscheduleXpoOp(oldTask.getSchedOp().getDetails().getId());
		XpoScheduledOperation op = task == null ? null : task.getSchedOp();
		// Only an active schedule is put on the scheduler. A suspended or missing schedule, or a
		// removed task (null), ends with the old schedule unscheduled and nothing new scheduled.
		if(op == null || !op.isActive()) return;
		// Puts the task id into the job's data map so the scheduled job can find the task to run.
		op.getDetails().getXpoJobDataMap().put(ActionJob.TASK_ID_KEY, task.getId());
		ZalmeRioScheduleFactory.getSchdulingManager().scheduleXpoOp(op);
	}

	/** Saves the task, replacing the task of the same id. */
	public synchronized void addXpoTask(XpoTask task, UserContext userContext)
	{
		try
		{
			Document doc = readTasks();
			Element old = getTaskElement(doc.getDocumentElement(), task.getId());
			// Removing the old element first keeps one element per id. The element is then passed
			// to schedule so that its old schedule is unscheduled.
			if(old != null) old.getParentNode().removeChild(old);
			doc.getDocumentElement().appendChild(task.getConfiguration(doc));
			XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH, TASKS_FILE));
			// The file is saved before the scheduler is touched. A scheduling failure also ends in
			// the IllegalStateException below, with the file already changed.
			schedule(old, task);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Failed to save task " + task.getId(), e);
		}
	}

	public synchronized void removeTask(String taskId, UserContext userContext) throws Exception
	{
		Document doc = readTasks();
		Element old = getTaskElement(doc.getDocumentElement(), taskId);
		// An unknown id is ignored; the file is not rewritten.
		if(old == null) return;
		old.getParentNode().removeChild(old);
		XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH, TASKS_FILE));
		schedule(old, null);
	}

	private Document readTasks() throws Exception
	{
		File file = new File(Configuration.ZALMERIO_ROOT_PATH, TASKS_FILE);
		if(file.exists()) return XMLUtil.parseXML(file.getAbsolutePath());
		// With no file yet, an empty xpoTasks root is built, so the first task added creates the
		// file.
		Document doc = XMLUtil.buildXml();
		doc.appendChild(doc.createElement("xpoTasks"));
		return doc;
	}

	private Element getTaskElement(Element root, String taskId)
	{
		for(Element elem : XMLUtil.getElementsByTagName(root, XpoTask.XPO_TASK_TAG))
		{
			if(taskId.equals(elem.getAttribute("id"))) return elem;
		}
		return null;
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
			XpoTask task = toTask(elem);
			if(task == null) continue;
			// The user context must be non-null, since every accepted task is checked for
			// visibility to that user.
			if((filter == null || filter.isAccepted(task)) && userContext.isModuleMemberVisible(task.getId())) result.add(task);
		}
		return result;
	}
}
