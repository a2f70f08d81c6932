package zalmerio.eye.automation.tasks;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;

/**
 * A task of the server (a logs sync, an action run on notifications...): its identity and state read from its XML
 * element (xpoTask, with the task's class in classKey); execute runs it, with the task data set for the run.
 */
@Getter
@Setter
public abstract class XpoTask implements XmlCofingFile, Cloneable
{
	public static final String XPO_TASK_TAG = "xpoTask";
	protected static final String SCHED_OP_TAG = "schedOp";

	/**
	 * Logger of the concrete class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected String id = "";
	protected String name = "";
	protected String description = "";
	protected boolean disabled = false;
	protected JobStatus status = new JobStatus();
	protected TaskData taskData = null;
	protected XpoScheduledOperation schedOp = null;
	/** 1 active, 2 suspended */
	protected int state = 1;
	protected boolean masterOnly = false;

	public abstract String getType();

	public abstract void execute();

	/** Runs the task for the context's user. */
	public void execute(TaskExecutionContext context)
	{
		// The default ignores the context; a subclass that needs the user overrides this.
		execute();
	}

	public String getTypeForDisplay()
	{
		return getType();
	}

	/** The class turning the task into its list model; none for the plain model. */
	public String getModelConverterClass()
	{
		return null;
	}

	/** Runs the task once for task data holding several items (MultiTaskData). */
	public void multiExecute()
	{
		// The default runs execute once, as for a single item.
		execute();
	}

	/** Tasks run only under a valid licence. */
	public boolean shouldBeExecutedByLicense()
	{
		return SiteManagment.isLicenseValid();
	}

	/** Marks the task running; false when it already runs. */
	public boolean register()
	{
		// Keyed by id, so two tasks with the same id cannot run at once. Each successful register
		// needs an unRegister, or the id stays blocked.
		return XpoTaskManager.getInstance().registerRunningTask(this);
	}

	public void unRegister()
	{
		XpoTaskManager.getInstance().unRegisterRunningTask(this);
	}

	public String getLongSummary()
	{
		return getName() + " (id=" + getId() + ", type=" + getType() + ")";
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// A shallow copy with a fresh status and no task data, so running the copy shares no run
		// state with the original. schedOp is still shared.
		XpoTask task = (XpoTask)super.clone();
		task.status = new JobStatus();
		task.taskData = null;
		return task;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		// Each attribute falls back to the current value, so a partial element only overlays what
		// it names.
		id = XMLUtil.getAttribute(elem, "id", id);
		name = XMLUtil.getAttribute(elem, "name", name);
		description = XMLUtil.getAttribute(elem, "description", description);
		disabled = XMLUtil.getAttribute(elem, "disabled", disabled);
		state = XMLUtil.getAttribute(elem, "state", state);
		// Only the first schedOp child counts. Without one, any schedule already set stays.
		Element sched = XMLUtil.getChildsElementsByTagName(elem, SCHED_OP_TAG).stream().findFirst().orElse(null);
		if(sched == null) return;
		try
		{
			schedOp = new XpoScheduledOperation();
			schedOp.setDetails(new XpoJobDetails());
			schedOp.getDetails().setId(sched.getAttribute("id"));
			// asSubclass throws for a class that is not an XpoJob, and the catch below then drops
			// the whole schedule.
			if(sched.hasAttribute("jobClass")) schedOp.getDetails().setJobClass(Class.forName(sched.getAttribute("jobClass")).asSubclass(XpoJob.class));
			schedOp.setState(XMLUtil.getAttribute(sched, "state", 1));
			for(Element t : XMLUtil.getChildsElementsByTagName(sched, "trigger"))
			{
				XpoCronTrigger trigger = new XpoCronTrigger();
				trigger.setName(t.getAttribute("name"));
				trigger.setCronExpression(t.getAttribute("cronExpression"));
				schedOp.getTriggers().add(trigger);
			}
		}
		catch(Exception e)
		{
			log.error("Failed to read the schedule of task " + id, e);
			// A schedule that fails to read leaves the task unscheduled rather than half set up.
			schedOp = null;
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(XPO_TASK_TAG);
		// classKey names the concrete class, so Configurator can rebuild this type from the
		// element.
		elem.setAttribute("classKey", getClass().getName());
		elem.setAttribute("id", id);
		elem.setAttribute("name", name);
		elem.setAttribute("description", description);
		elem.setAttribute("disabled", String.valueOf(disabled));
		elem.setAttribute("state", String.valueOf(state));
		// Writes the attributes setConfiguration reads, so a saved schedule reads back the same.
		if(schedOp != null)
		{
			Element sched = doc.createElement(SCHED_OP_TAG);
			sched.setAttribute("id", schedOp.getDetails().getId());
			if(schedOp.getDetails().getJobClass() != null) sched.setAttribute("jobClass", schedOp.getDetails().getJobClass().getName());
			sched.setAttribute("state", String.valueOf(schedOp.getState()));
			for(XpoCronTrigger trigger : schedOp.getTriggers())
			{
				Element t = doc.createElement("trigger");
				t.setAttribute("name", trigger.getName());
				t.setAttribute("cronExpression", trigger.getCronExpression());
				sched.appendChild(t);
			}
			elem.appendChild(sched);
		}
		return elem;
	}
}
