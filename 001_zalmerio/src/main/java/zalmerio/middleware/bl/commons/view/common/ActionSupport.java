package zalmerio.middleware.bl.commons.view.common;

import java.util.List;

import zalmerio.middleware.bl.commons.configuration.Action;

/** A view that carries the actions of its items, table and double click. */
public interface ActionSupport {

	/**
	 * Item actions come as a list, table and double-click actions as arrays.
	 */
	public void setItemActionResponses(List<Action> actions);

	public void setTableActionResponses(Action[] actions);

	public void setDoubleClickActionResponses(Action[] actions);
}
