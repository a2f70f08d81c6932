package zalmerio.middleware.bl.exceptions;

/** Something the request needs does not exist (HTTP 404). */
public class MiddlewareMissingResourceException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public MiddlewareMissingResourceException(String msg) {
        // The status given to MiddlewareException is always 404.
        super(msg, 404);
    }
}
