package zalmerio.middleware.bl.commons.view.common;

/** The kinds of views a model is shown in. */
public enum ViewType {
	/**
	 * Simple is the only kind; ModelViewRepresentation reports null instead.
	 */
	Simple
}
