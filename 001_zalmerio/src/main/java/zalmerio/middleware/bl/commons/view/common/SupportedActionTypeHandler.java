package zalmerio.middleware.bl.commons.view.common;

import java.util.List;

/** Decides the actions an item of a view supports (instead of the model configuration). */
public interface SupportedActionTypeHandler {

	public List<String> getItemActionResponses(SupportedActionTypesRequest request);

	/**
	 * A single double-click action per item, but a list of item actions.
	 */
	public String getDoubleClickActionResponses(SupportedActionTypesRequest request);
}
