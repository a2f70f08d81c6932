package zalmerio.middleware.bl.commons.view;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/** Builds the view of a model. */
public interface ViewRepresentation {

	public ZalmerioView buildViewFromModel(Object model) throws Exception;
}
