package zalmerio.middleware.bl.commons.view;

import lombok.AllArgsConstructor;
import lombok.Getter;

import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/** Builds a view of a given type (table, ...) that carries the model as its data. */
@AllArgsConstructor
public class ModelViewRepresentation extends AbstractViewRepresentation {

	private final String viewType;

	@Override
	public ZalmerioView buildViewFromModel(Object model, ZalmerioView parent) {
		return new ModelView(viewType, model);
	}

	@Override
	public ViewType getViewType() {
		// Always null; the type travels as the viewType string.
		return null;
	}

	@Getter
	@AllArgsConstructor
	public static class ModelView implements ZalmerioView {
		private final String viewType;
		private final Object data;
	}
}
