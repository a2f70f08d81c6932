package zalmerio.flux.jobs.executers;

import zalmerio.flux.model.DataSync;

/** What a data sync job runs: the data sync, one source and one destination account, and the job id. */
public record DataSyncJobExecuterInfo(DataSync dataSync, String sourceAccountId, String destinationAccountId, String jobId)
{
}
