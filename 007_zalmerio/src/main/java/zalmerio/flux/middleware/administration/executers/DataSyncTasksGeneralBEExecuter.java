/*
 * Applies one operation, fixed at construction, to the task ids given through the setter. EXECUTE
 * and DELETE go to their own handler methods along with the user context, and every other
 * operation goes to executeForceOperations.
 */
package zalmerio.flux.middleware.administration.executers;

import lombok.Setter;

import zalmerio.flux.middleware.pojo.enums.DataSyncTaskOperation;
import zalmerio.flux.middleware.rest.resources.administration.DataSyncTasksHandler;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.results.GenericResult;

/** Runs an operation (execute, delete, force a data sync...) on several data sync tasks. */
public class DataSyncTasksGeneralBEExecuter extends BEExecuter
{
	private final DataSyncTaskOperation operation;
	@Setter
	private MultipleIdsInput dataSyncTaskIds;

	public DataSyncTasksGeneralBEExecuter(DataSyncTaskOperation operation)
	{
		this.operation = operation;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		DataSyncTasksHandler handler = new DataSyncTasksHandler();
		GenericResult result;
		switch(operation)
		{
			case EXECUTE:
				result = handler.executeDataSyncTask(getUserContext(), dataSyncTaskIds);
				break;
			case DELETE:
				result = handler.deleteDataSyncTask(getUserContext(), dataSyncTaskIds);
				break;
			default:
				result = handler.executeForceOperations(dataSyncTaskIds, operation);
		}
		// A failed result also sets the executer's error to its messages joined by commas, for
		// example 'a, b' for two failures, yet the result is still returned.
		if(!result.isSuccess()) setError(String.join(", ", result.getErrorMessages()));
		return result;
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return null;
	}
}
