/*
 * Runs one data sync as a scheduled job. The scheduler hands in job details, and the sync id is
 * stored from them. execute then wraps that id in a one-element id input and runs the sync
 * executer marked as a scheduled run. Exceptions from the run are logged and not rethrown.
 */
package zalmerio.flux.scheduler;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j;

import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.ExecuteDataSyncExecuter;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.ExecutionType;

@Log4j
public class DataSyncJob extends XpoJob {

	public static final String DATA_SYNC_ID_KEY = "data-sync-id";
	private String dataSyncId;

	@Override
	protected void updateJobWithDetails(XpoJobDetails jobDetails) {
		// execute relies on this having run first; without it the id list holds a single null.
		dataSyncId = (String) jobDetails.getXpoJobDataMap().get(DATA_SYNC_ID_KEY);
	}

	@Override
	public void execute() {
		List<String> ids = new ArrayList<>();
		ids.add(dataSyncId);
		MultipleIdsInput dataSyncIds = new MultipleIdsInput();
		dataSyncIds.setIds(ids);
		ExecuteDataSyncExecuter executer = new ExecuteDataSyncExecuter(dataSyncIds, ExecutionType.SCHEDULED);
		// Catching here means execute itself does not throw when the sync fails.
		try {
			executer.execute();
			log.info("log executed");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Takes no XML settings.
	 */
	@Override
	public void setConfiguration(Element elem) {
	}
}
