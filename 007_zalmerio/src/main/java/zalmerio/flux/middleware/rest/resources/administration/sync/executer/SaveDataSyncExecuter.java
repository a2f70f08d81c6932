/*
 * Validates a DataSync and then stores and schedules it. A blank id is replaced with one based on
 * the current time. A name is required, and every source and destination account id must belong to
 * the accounts that the address book returns for the remote filter. No id may appear on both
 * sides, and the referenced policy must resolve. Every check throws MiddlewareException before the
 * save, so a rejected request stores nothing. After the save, the cron either schedules the task
 * or removes its schedule, an audit record is written, and the same object is returned.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.DataSyncPolicy;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

@RequiredArgsConstructor
public class SaveDataSyncExecuter extends BEExecuter {
    @NonNull
    private final DataSync dataSync;

    public AuditMessage getAuditMessage() {
        return new AuditMessage("Save Data Sync", AuditActionType.CHANGE, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected DataSync executeProcess() throws Exception {
        if (dataSync.getId().isEmpty()) {
            // The new id is the current epoch time in milliseconds as a decimal string. This
            // happens before validation, so a rejected request has still had its id changed.
            dataSync.setId(String.valueOf(System.currentTimeMillis()));
        }

        if (dataSync.getName().isEmpty()) {
            throw new MiddlewareException("no name was provided");
        }

        // The set of allowed ids is built once and reused for both the source check and the
        // destination check.
        Set<String> validAccountIds = AddressBook.getInstance().getAccountsByFilter(new RemoteXplgAccountFilter())
                .stream().map(Account::getId).collect(Collectors.toSet());

        // Both sets start empty so the intersection below still works when either side has no
        // accounts.
        Set<String> sourceAccountIds = new HashSet<>();
        Set<String> destinationAccountIds = new HashSet<>();

        if (CollectionUtils.isNotEmpty(dataSync.getSourceAccounts())) {
            sourceAccountIds = dataSync.getSourceAccounts().stream().map(SyncAccount::getAccountId)
                    .collect(Collectors.toSet());
            // All unknown ids are collected before throwing, so the message lists every one. For
            // example, source {a,b} with allowed {a} gives "Provided accounts b are not valid".
            Set<String> invalidSourceAccountIds = sourceAccountIds.stream()
                    .filter(Predicate.not(validAccountIds::contains))
                    .collect(Collectors.toSet());
            if (!invalidSourceAccountIds.isEmpty()) {
                throw new MiddlewareException(String.format("Provided accounts %s are not valid", String.join(",", invalidSourceAccountIds)));
            }
        }

        if (CollectionUtils.isNotEmpty(dataSync.getDestinationAccounts())) {
            destinationAccountIds = dataSync.getDestinationAccounts().stream().map(SyncAccount::getAccountId)
                    .collect(Collectors.toSet());
            Set<String> invalidDestinationAccountIds = destinationAccountIds.stream()
                    .filter(Predicate.not(validAccountIds::contains))
                    .collect(Collectors.toSet());
            if (!invalidDestinationAccountIds.isEmpty()) {
                throw new MiddlewareException(String.format("Provided accounts %s are not valid", String.join(",", invalidDestinationAccountIds)));
            }
        }

        // Source {a,b} and destination {b,c} give {b}, which is rejected because an account cannot
        // sync to itself.
        Collection<String> intersection = CollectionUtils.intersection(sourceAccountIds, destinationAccountIds);
        if (!intersection.isEmpty()) {
            throw new MiddlewareException(String.format("Accounts %s are provided as both source and destination",
                    String.join(",", intersection)));
        }

        String dataSyncPolicyId = dataSync.getDataSyncPolicyId();
        // A null lookup means the id names no known policy, and this is checked before anything is
        // saved.
        DataSyncPolicy dataSyncPolicy = DataSyncManager.getInstance().getDataSyncPolicy(dataSyncPolicyId);
        if (dataSyncPolicy == null) {
            throw new MiddlewareException(String.format("Provided data sync policy %s is not valid", dataSyncPolicyId));
        }

        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        dataSyncManager.save(dataSync, getUserContext());

        // An empty cron removes any schedule already held under this id. Otherwise the task is
        // scheduled with the given cron.
        if (StringUtil.isEmpty(dataSync.getCron())) {
            SchedulerHelper.remove(dataSync.getId());
        } else {
            SchedulerHelper.schedule(dataSync.getId(), dataSync.getCron());
        }

        // The audit entry is written only after both the save and the scheduling succeed.
        AuditManager.getInstance().write(10,
                getUserContext(), "CHANGE", "task added/edited", "TASKS",
                "DataSync task added/edited " + dataSync.getName());

        return dataSync;
    }
}
