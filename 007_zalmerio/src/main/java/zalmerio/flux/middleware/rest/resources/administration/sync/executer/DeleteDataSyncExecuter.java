/*
 * Deletes each data sync named in the id list, removes its scheduler entry and writes an audit
 * record. Ids that are missing, or whose steps throw, are collected without stopping the loop. The
 * Boolean result is true only when the list is non-empty and every id succeeded; otherwise an
 * error naming the failed ids, or the empty input, is set.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

@RequiredArgsConstructor
@Log4j
public class DeleteDataSyncExecuter extends BEExecuter {

  @Getter
  @NonNull private MultipleIdsInput dataSyncIds;

  public AuditMessage getAuditMessage() {
    return new AuditMessage("Delete Data Sync", AuditActionType.DELETE, AuditActionContext.DATA_SYNC);
  }

  @Override
  protected Object executeProcess() {
    boolean success = true;

    List<String> ids = dataSyncIds.getIds();
    List<String> failedIds = new ArrayList<>();

    final UserContext userContext = this.getUserContext();

    if (CollectionUtils.isNotEmpty(ids)) {
      final DataSyncManager dataSyncManager = DataSyncManager.getInstance();
      for (final String id : ids) {
        final DataSync dataSync = dataSyncManager.get(id);
        if (dataSync != null) {
          final String name = dataSync.getName();
          try {
            dataSyncManager.delete(id, userContext);
            // Runs only after delete returned, so a failed delete leaves the scheduler entry and
            // writes no audit record.
            SchedulerHelper.remove(dataSync.getId());

            // The audit write shares the try block, so an exception here or from the scheduler
            // removal marks the id as failed even though the delete already happened.
            AuditManager.getInstance().write(10, userContext, "CHANGE", "Delete data sync",
                    "ACCOUNTS", "Delete data sync " + name);
          } catch (Exception e) {
            log.error("Failed to delete data sync " + name + " with id " + id, e);
            failedIds.add(id);
            success = false;
          }
        } else {
          log.error("Failed to find data sync with id " + id);
          failedIds.add(id);
          success = false;
        }
      }

      if (!success) {
        // With ids ["a","b","c"] and "b" missing, the error reads "Failed to handle Data Sync with
        // ids: b" and false is returned, though "a" and "c" were deleted.
        this.setError("Failed to handle Data Sync with ids: " + String.join(",", failedIds));
      }
    } else {
      String msg = "No ids provided, please try again";
      log.error(msg);
      this.setError(msg);
      success = false;
    }
    return success;
  }
}
