package zalmerio.middleware.bl.commons.executers;

import java.util.List;

/** A view executer whose model is a list. */
public abstract class ListViewBEExecuter extends ViewBEExecuter {

	protected abstract List<Object> getListModel() throws Exception;

	/**
	 * The list goes through buildViewModel, unchanged unless a subclass overrides it.
	 */
	@Override
	protected Object buildModel() throws Exception {
		return getListModel();
	}
}
