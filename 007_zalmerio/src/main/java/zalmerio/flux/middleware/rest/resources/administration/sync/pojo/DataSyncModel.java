/*
 * A deprecated task model for data syncs that adds a scan-logs flag, schedule text and a scheduler
 * state. It chooses a schedule icon key from UI mappings looked up under the "data_sync_" prefix.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

@Getter
@Setter
@Deprecated
public class DataSyncModel extends TaskModel {
    protected static final String MAPPINGS_PREFIX = "data_sync_";

    protected static final String PROP_SCHEDULE_ICON = "schedule";
    protected static final String PROP_SUSPENDED_ICON = "suspended";

    protected boolean scanLogs = false;
    protected String schedule;
    /**
     * Defaults to INACTIVE, so a fresh model reports the suspended icon.
     */
    protected SchedulerState schedulerState = SchedulerState.INACTIVE;

    /**
     * Inactive state gives the suspended icon whatever the schedule says. An active state with an
     * empty schedule gives "", and any other active state gives the schedule icon.
     */
    public String getScheduleIconKey() {
        if (SchedulerState.INACTIVE.equals(schedulerState)) {
            return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SUSPENDED_ICON);
        } else {
            return StringUtil.isEmpty(schedule) ? "" :
                    ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULE_ICON);
        }
    }
}
