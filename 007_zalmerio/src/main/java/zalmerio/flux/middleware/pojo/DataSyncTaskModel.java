/*
 * Holds one data sync task's display data on top of TaskModel: the schedule text, a scheduler
 * state, a state string and two color strings, all filled through setters. The schedule icon key
 * and its tooltip are not stored. They are worked out on each read from scheduleStr and
 * schedulerState, and icon keys are looked up in the UI mappings under the data_sync_ prefix.
 */
package zalmerio.flux.middleware.pojo;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

/**
 * Describes a data sync task, its schedule and its display state.
 * 
 */
public class DataSyncTaskModel extends TaskModel
{ 
	/**
	 * Prefix for every UI mapping lookup in this class; the handler also uses it to resolve the
	 * task colors.
	 */
	public static final String MAPPINGS_PREFIX = "data_sync_";

	protected static final String PROP_SCHEDULE_ICON = "schedule";
    protected static final String PROP_SUSPENDED_ICON = "suspended";
    
	/**
	 * Color mapping keys, each named by a task status and a scheduler state; the handler picks one
	 * from the pair it computed and uses it for both colors.
	 */
	public static final String DATA_SYNC_RUNNING_ENABLED = "running_enabled";
	public static final String DATA_SYNC_IDLE_ENABLED = "idle_enabled";
	public static final String DATA_SYNC_IDLE_DISABLED = "idle_disabled";
	public static final String DATA_SYNC_IDLE_SUSPENDED = "idle_suspended";
	public static final String DATA_SYNC_ERROR_ENABLED = "error_enabled";

    protected boolean scanLogs = false;
    protected String scheduleStr;
    /**
     * Starts as INACTIVE, so a model whose state is never set shows the suspended icon; a null set
     * explicitly gives no icon at all.
     */
    protected SchedulerState schedulerState = SchedulerState.INACTIVE;
    protected String state;
    protected String foregroundColor;
    protected String backgroundColor;

    public boolean isScanLogs() {
		return scanLogs;
	}

	public void setScanLogs(boolean scanLogs) {
		this.scanLogs = scanLogs;
	}

    
	/**
	 * INACTIVE is checked first and returns the suspended icon even when there is no schedule
	 * text. Otherwise the schedule icon needs both non-empty schedule text and a non-null state,
	 * and an empty string is returned if either is missing; a null state skips the first test
	 * because INACTIVE.equals(null) is false.
	 */
	public String getScheduleIconKey() {
    	if(SchedulerState.INACTIVE.equals(schedulerState)) {
    		return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SUSPENDED_ICON);
    	}
    	return !StringUtil.isEmpty(scheduleStr) && schedulerState != null? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULE_ICON) : "";
    }
    
    public String getScheduleIconTooltip() {
    	// Uses the same guard as the icon but does not single out INACTIVE, so a suspended
    	// schedule still shows its text as the tooltip.
    	return !StringUtil.isEmpty(scheduleStr) && schedulerState != null? scheduleStr : "";
    }
    
    public void setSchedule(String schedule) {
		this.scheduleStr = schedule;
	}

	public String getSchedule() {
		return scheduleStr;
	}
	
	public SchedulerState getSchedulerState() {
		return schedulerState;
	}

	public void setSchedulerState(SchedulerState schedulerState) {
		this.schedulerState = schedulerState;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the foregroundColor
	 */
	public String getForegroundColor() {
		return foregroundColor;
	}

	/**
	 * @param foregroundColor the foregroundColor to set
	 */
	public void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	/**
	 * @return the backgroundColor
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
