package zalmerio.middleware.bl.exceptions;

/** A request the middleware refuses for its arguments (HTTP 400). */
public class MiddlewareIllegalArgumentException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public MiddlewareIllegalArgumentException(String msg) {
        super(msg, 400);
    }

    /**
     * Keeps the cause, while the status stays 400.
     */
    public MiddlewareIllegalArgumentException(String msg, Exception ex) {
        super(msg, ex, 400);
    }
}
