/*
 * Looks up a single data sync by id and returns it. When the id is non-empty but unknown, it logs
 * the miss, sets an error and returns null. An empty id returns null without setting an error.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import zalmerio.eye.util.StringUtil;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

@RequiredArgsConstructor
public class GetDataSyncExecuter extends BEExecuter {

  @NonNull
  private final String dataSyncId;

  public AuditMessage getAuditMessage() {
    return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
  }

  @Override
  protected DataSync executeProcess() {
    if (StringUtil.isNotEmpty(dataSyncId)) {
      final DataSyncManager dataSyncManager = DataSyncManager.getInstance();
      final DataSync dataSync = dataSyncManager.get(dataSyncId);
      if (dataSync != null) {
        return dataSync;
      }

      String message = "Could not find Data Sync with id = " + dataSyncId;
      log.error(message);
      this.setError(message);
    }
    return null;
  }

}
