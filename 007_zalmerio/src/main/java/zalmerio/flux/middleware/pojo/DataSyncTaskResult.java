package zalmerio.flux.middleware.pojo;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

/** A data sync task as the UI edits it: name, description, configuration file and schedule. */
@Getter
@Setter
public class DataSyncTaskResult extends GenericResult {
    protected String name;
    protected String desc;
    protected String taskId;
    protected String confFilePath;
    /**
     * Never null on a new result, so callers set the interval and cron on it directly.
     */
    protected SchedulerComponent scheduler = new SchedulerComponent();

    public DataSyncTaskResult() {
        this.success = true;
    }
}
