/*
 * Wraps a DataSync for display as a tree node, adding a node type and an enabled flag. Group nodes
 * show the schedule icon and a readable schedule; item nodes get empty strings for both.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import java.text.ParseException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Delegate;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.flux.model.DataSync;

@AllArgsConstructor
public class DataSyncViewModel {
    public static final String NODE_TYPE_GROUP = "dataSyncGroup";
    public static final String NODE_TYPE_ITEM = "dataSyncItem";

    @NonNull
    @Delegate
    private DataSync dataSync;
    @Getter
    @Setter
    @NonNull
    private String nodeType;
    @Getter
    @Setter
    @NonNull
    private Boolean enabled;

    /**
     * Returns the enum constant name of the checksum algorithm.
     */
    public String getChecksumName() {
        return dataSync.getChecksum().getAlgorithm().name();
    }

    public String getNameIconKey() {
        return "gi-directory";
    }

    public String getScheduleIconKey() {
        // nodeType is @NonNull, so equals can be called on it directly.
        return getNodeType().equals(NODE_TYPE_GROUP) ? "gi-schedule" : "";
    }

    public String getForegroundColor() {
        return "#39B54A";
    }

    public String getBackgroundColor() {
        return "#39B54A";
    }

    public String getSchedule() {
        if (getNodeType().equals(NODE_TYPE_GROUP)) {
            if (dataSync.getCron() == null || dataSync.getCron().isEmpty()) {
                return "";
            }

            // The display converter takes a scheduled operation, so the cron is wrapped in a
            // trigger inside a new operation.
            try {
                XpoCronTrigger cron = new XpoCronTrigger();
                cron.setCronExpression(dataSync.getCron());
                XpoScheduledOperation scheduledOperation = new XpoScheduledOperation();
                scheduledOperation.getTriggers().add(cron);
                return ZalmerioUtil.convertSchedulerCronToDisplayFormat(scheduledOperation);
            } catch (ParseException e) {
                // A cron that cannot be parsed escapes this getter as an unchecked exception.
                throw new RuntimeException(e);
            }
        } else {
            return "";
        }
    }
}
