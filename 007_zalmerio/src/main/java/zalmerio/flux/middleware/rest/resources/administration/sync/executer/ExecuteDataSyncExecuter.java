/*
 * Queues data sync jobs for each id in the input and returns the names of the jobs it queued.
 * "dataSyncId@sourceAccountId" runs that source against each enabled destination, with one job per
 * destination built by DataSyncJobBuilder. A plain "dataSyncId" gets one group job from
 * DataSyncMultiJobBuilder, and the names of its member jobs are returned. executionType goes to
 * every builder. An unknown data sync id throws MiddlewareException after earlier ids were already
 * queued; build or queue errors are logged and give no names for that id.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.jobs.builders.DataSyncJobBuilder;
import zalmerio.flux.jobs.builders.DataSyncMultiJobBuilder;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.ExecutionType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

@RequiredArgsConstructor
public class ExecuteDataSyncExecuter extends BEExecuter {
  /**
   * With executionType, this forms the Lombok constructor in declaration order: (dataSyncIds,
   * executionType), both rejecting null.
   */
  @NonNull
  @Getter
  private MultipleIdsInput dataSyncIds;

  public AuditMessage getAuditMessage() {
    return new AuditMessage("Execute data syncs", AuditActionType.EXECUTE, AuditActionContext.DATA_SYNC);
  }

  @NonNull
  @Getter
  private final ExecutionType executionType;

  @Override
  protected Object executeProcess() throws Exception {
    final List<String> jobIds = new ArrayList<>();

    for (final String id : CollectionUtils.emptyIfNull(this.dataSyncIds.getIds())) {
      final String[] tokens = id.split("@");
      final DataSync dataSync = DataSyncManager.getInstance().get(tokens[0]);

      if (dataSync == null) {
        throw new MiddlewareException("No Data Sync found with id: " + tokens[0]);
      }

      // Ids with more than one "@" pass the lookup but queue nothing and add no names.
      if (tokens.length == 2) {
        // single source run data sync job
        jobIds.addAll(executeSingleSource(dataSync, tokens[1]));
      } else if (tokens.length == 1) {
        // multiple sources run data sync job
        jobIds.addAll(executeMultiple(dataSync));
      }
    }

    return jobIds;
  }

  private List<String> executeSingleSource(@NonNull final DataSync dataSync, @NonNull String sourceAccountId) throws MiddlewareException {
    final List<String> jobIds = new ArrayList<>();

    try {
      for (final SyncAccount destinationAccount : CollectionUtils.emptyIfNull(dataSync.getDestinationAccounts())) {
        // Only the destination's enabled flag is checked here; the chosen source account is used
        // as given.
        if (!destinationAccount.isEnabled()) {
          continue;
        }
        final DataSyncJobBuilder builder = new DataSyncJobBuilder(dataSync, sourceAccountId, destinationAccount.getAccountId(),
                executionType);
        final ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();

        // A null job from the builder queues nothing for that destination and contributes no name.
        if (zalmeRioQueueJob != null) {
          ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
          jobIds.add(zalmeRioQueueJob.getDetails().getJobName());
        }
      }
      return jobIds;
    } catch (Exception e) {
      log.error("Failed to add data sync job task for " + dataSync.getName(), e);
    }
    return new ArrayList<>();
  }

  private List<String> executeMultiple(@NonNull final DataSync dataSync) throws MiddlewareException {
    try {
      final DataSyncMultiJobBuilder builder = new DataSyncMultiJobBuilder(dataSync, executionType);
      final ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();

      if (zalmeRioQueueJob != null) {
        ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);

        // The multi builder's job is handled as a group, and the names returned are those of its
        // member jobs, not of the group itself.
        final ZalmeRioQueueGroupJob zalmeRioQueueGroupJob = (ZalmeRioQueueGroupJob) zalmeRioQueueJob;
        final List<ZalmeRioQueueJob> jobsList = zalmeRioQueueGroupJob.getJobsList();
        // toList gives an unmodifiable list, which is fine because the caller only copies it with
        // addAll.
        return jobsList.stream().map(ZalmeRioQueueJob::getDetails).map(ZalmeRioQueueJobDetails::getJobName).toList();
      }
    } catch (Exception e) {
      log.error("Failed to add data sync job task for " + dataSync.getName(), e);
    }
    return new ArrayList<>();
  }
}
