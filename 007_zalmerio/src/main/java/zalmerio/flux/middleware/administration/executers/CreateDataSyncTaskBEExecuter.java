/*
 * Saves a data sync task through DataSyncTasksHandler with the current user context and returns
 * what the handler returns. The task comes from the dataSyncTaskResult setter, and no audit
 * message is produced.
 */
package zalmerio.flux.middleware.administration.executers;

import lombok.Setter;

import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.flux.middleware.rest.resources.administration.DataSyncTasksHandler;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/** Saves a data sync task (new or edited); answers its id. */
public class CreateDataSyncTaskBEExecuter extends BEExecuter
{
	@Setter
	private DataSyncTaskResult dataSyncTaskResult;

	@Override
	protected Object executeProcess() throws Exception
	{
		return new DataSyncTasksHandler().saveDataSyncTask(dataSyncTaskResult, getUserContext());
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return null;
	}
}
