/*
 * Sets the enabled flag on accounts of data syncs and saves each data sync after changing it. A
 * plain "dataSyncId" toggles every source and destination account. A "dataSyncId@accountId"
 * toggles only the account with that id in either list. An unknown data sync id throws a 400
 * MiddlewareException that ends the loop, so changes saved for earlier ids remain.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

@RequiredArgsConstructor
public class EnableDisableDataSyncExecuter extends BEExecuter {

  /**
   * Required constructor argument. It is unboxed in the audit message and for each account, so the
   * same value applies to every id.
   */
  @NonNull
  @Getter
  private Boolean enable;

  @NonNull
  @Getter
  private MultipleIdsInput dataSyncIds;

  public AuditMessage getAuditMessage() {
    return new AuditMessage(enable ? "Enable data syncs" : "Disable data syncs", AuditActionType.CHANGE, AuditActionContext.DATA_SYNC);
  }

  @Override
  protected Object executeProcess() throws MiddlewareException {
    final DataSyncManager dataSyncManager = DataSyncManager.getInstance();

    for (final String id : CollectionUtils.emptyIfNull(this.dataSyncIds.getIds())) {
      final String[] tokens = id.split("@");

      // split drops trailing empty strings, so an id such as "@" yields an empty array and is
      // skipped.
      if (tokens.length == 0) {
        continue;
      }

      final String dataSyncId = tokens[0];

      final DataSync dataSync = dataSyncManager.get(dataSyncId);

      if (dataSync == null) {
        throw new MiddlewareException("Invoked with non-existing id: " + dataSyncId, 400);
      }

      // Ids with more than one "@" are looked up, so an unknown id still throws, but they change
      // and save nothing.
      if (tokens.length == 1) {
        // toggle all accounts of the data sync
        dataSync.getSourceAccounts().forEach(account -> account.setEnabled(enable));
        dataSync.getDestinationAccounts().forEach(account -> account.setEnabled(enable));
        dataSyncManager.save(dataSync, getUserContext());
      } else if (tokens.length == 2) {
        // toggle a specific account
        final String accountId = tokens[1];
        // The account id may match in the source list, the destination list, both or neither; the
        // data sync is saved in every case.
        dataSync.getSourceAccount(accountId).ifPresent(account -> account.setEnabled(enable));
        dataSync.getDestinationAccount(accountId).ifPresent(account -> account.setEnabled(enable));
        dataSyncManager.save(dataSync, getUserContext());
      }
    }
    return null;
  }

}
