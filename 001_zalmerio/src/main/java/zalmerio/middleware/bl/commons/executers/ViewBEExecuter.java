package zalmerio.middleware.bl.commons.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

/** An executer that builds a model and returns it as the view shows it. */
public abstract class ViewBEExecuter extends BEExecuter {

	protected abstract Object buildModel() throws Exception;

	/** the model as the view shows it; the model itself when there is no view */
	protected Object buildViewModel(Object model) throws Exception {
		return model;
	}

	@Override
	protected Object executeProcess() throws Exception {
		// Model first, then view: subclasses shape the output by overriding buildViewModel alone.
		return buildViewModel(buildModel());
	}
}
