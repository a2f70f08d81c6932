package zalmerio.middleware.bl.commons.view;

import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/** Builds the view of a model. */
public interface ViewRepresentation {

	/**
	 * Only this form may throw checked exceptions; the form with a parent declares none.
	 */
	public ZalmerioView buildViewFromModel(Object model) throws Exception;

	/** The view of the model under the given parent view (null for a view of its own). */
	public ZalmerioView buildViewFromModel(Object model, ZalmerioView parent);

	public ViewType getViewType();
}
