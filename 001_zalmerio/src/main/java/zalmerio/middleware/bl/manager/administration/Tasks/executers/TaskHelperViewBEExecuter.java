/*
 * Builds the view of the user's tasks of one kind. The view builder and filterType must be set
 * before execute runs, and the builder gets the user of this run first.
 */
package zalmerio.middleware.bl.manager.administration.Tasks.executers;

import lombok.Setter;

import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.manager.administration.Tasks.TasksHelper;

/** The view of the user's tasks of one kind (the filter type, e.g. data-sync-tasks). */
@Setter
public class TaskHelperViewBEExecuter extends BEExecuter {

	private AbstractViewRepresentation viewBuilder;
	private String filterType;

	@Override
	protected Object executeProcess() throws Exception {
		viewBuilder.setUserData(new UserData(getUserContext()));
		return viewBuilder.buildViewFromModel(new TasksHelper().buildModel(getUserContext(), filterType));
	}

	@Override
	public AuditMessage getAuditMessage() {
		// A null message makes execute skip the audit write.
		return null;
	}
}
