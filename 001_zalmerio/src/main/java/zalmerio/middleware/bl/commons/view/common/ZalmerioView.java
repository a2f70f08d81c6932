package zalmerio.middleware.bl.commons.view.common;

/** A view the UI shows, built from a model. */
public interface ZalmerioView {
}
