/*
 * A deprecated result carrying a name, a description, a task id and a scheduler component, created
 * already marked as successful.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

@Getter
@Setter
@Deprecated
public class DataSyncResult extends GenericResult {
    protected String name;
    protected String desc;
    protected String taskId;
    protected SchedulerComponent scheduler = new SchedulerComponent();

    public DataSyncResult() {
        // The inherited success flag starts true and stays that way unless a caller clears it.
        this.success = true;
    }
}
