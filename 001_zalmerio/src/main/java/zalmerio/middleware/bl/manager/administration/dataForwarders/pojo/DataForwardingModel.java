/*
 * Model holding a data forwarding job's configuration and display state: its scheduler, source
 * folder and log selections, output targets, time frame filter, status text and a list of
 * forwarders. Lombok generates a getter for every field and setters only for the annotated ones.
 * The two color getters turn the current status into a UI mapping value through
 * ModelConfigurationManager under the "data_forwarder_" prefix, and Jackson skips them.
 * addForwarder keeps the forwarder list keyed by ForwarderModel id, replacing matches in place and
 * appending anything else.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

@Getter
public class DataForwardingModel extends PlainModelType {
    /**
     * Read once when the class loads, with true as the default. The field is not final, so
     * reassigning it changes the color lookup for every instance.
     */
    public static boolean USE_FULL_STATUS_MESSAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.status.fullStatusMessage.enabled", true);
    public static final String MAPPINGS_PREFIX = "data_forwarder_";
    public static final String PROP_SCHEDULE_ICON = "schedule";
    public static final String PROP_DISABLED_ICON = "disabled";
    public static final String PROP_SUSPENDED_ICON = "suspended";
    public static final String PROP_STREAMING_ICON = "streaming";
    public static final String PROP_ERROR_ICON = "error";
    public static final String PROP_DONE_ICON = "done";
    public static final String PROP_UNSCHEDULED_ICON = "unscheduled";
    public static final String TYPE_AD_HOC = "dataForwarderAdHoc";
    public static final String TYPE_DATA_FORWARDER = "dataForwarder";
    public static final String TYPE_DATA_FORWARDER_WITH_CHILDREN = "dataForwarderWithChildren";

    @Setter protected boolean scheduleAsapEnabled = true;
    @Setter protected SchedulerComponent forwarderScheduler;
    @Setter protected List<String> foldersAndLogsIds;
    @Setter protected String logsSourcesQuery;
    @Setter protected List<String> removedLogsIds;

    @Setter protected List<Object> forwarders = new ArrayList<>();
    @Setter protected List<String> outputTargetsIds = new ArrayList<>();

    @Setter protected String scheduleIconKey;
    @Setter protected String scheduling;
    @Setter protected String targets;
    @Setter protected String lastStatusTime;
    @Setter protected String status;
    @Setter protected List<String> apptagIds;
    @Setter protected String templateId;
    @Setter protected TimeFrameFilterPojo timeFrameFilter = new TimeFrameFilterPojo();
    @Setter protected String timeFrameType;



    /**
     * Gives each new model its own SchedulerComponent, so forwarderScheduler is non-null until a
     * setter replaces it.
     */
    public DataForwardingModel() {
        this.forwarderScheduler = new SchedulerComponent();
    }

    @JsonIgnore
    public String getForegroundColor() {
        // Uses the same mapping as the background, so both colors always come from the same status
        // key.
        return getBackgroundColor();
    }

    @JsonIgnore
    public String getBackgroundColor() {
        // with full status messages, the mapping key is the first word of the status
        if (USE_FULL_STATUS_MESSAGE && this.status != null) {
            // For example, status "error at 10:00" gives i = 5, so the key is "error". With no
            // space (i = -1) or a leading space (i = 0), lookup falls through to the whole status.
            int i = this.status.indexOf(' ');
            if (i > 0) {
                return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, this.status.substring(0, i));
            }
        }
        // A null status yields null without a lookup; this also covers the case where full status
        // messages are off.
        return this.status == null? null : ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, this.status);
    }

    public void addForwarder(Object forwarderObj) {
        boolean edit = false;
        // A null list is replaced with a new one, which has nothing to match, so the argument is
        // appended.
        if (this.forwarders == null) {
            this.forwarders = new ArrayList<>();
        } else {
            // The scan does not stop at the first hit: every ForwarderModel entry with an equal id
            // is overwritten. Entries of other types are never matched, so a non-ForwarderModel
            // argument is always appended.
            for (int i = 0; i < forwarders.size(); i++) {
                if (this.forwarders.get(i) instanceof ForwarderModel) {
                    ForwarderModel model = (ForwarderModel) this.forwarders.get(i);
                    if (forwarderObj instanceof ForwarderModel && model.getId().equals(((ForwarderModel) forwarderObj).getId())) {
                        this.forwarders.set(i,(ForwarderModel) forwarderObj);
                        edit = true;
                    }
                }
            }
        }
        // Reached with edit still false when no id matched, so the object goes to the end of the
        // list.
        if (!edit) {
            this.forwarders.add(forwarderObj);
        }
    }
}
