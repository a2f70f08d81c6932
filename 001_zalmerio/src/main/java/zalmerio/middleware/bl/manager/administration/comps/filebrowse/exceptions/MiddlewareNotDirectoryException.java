package zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions;

import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

/** A path that had to be a directory is not one. */
public class MiddlewareNotDirectoryException extends MiddlewareIllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * msg goes unchanged to the parent illegal-argument exception.
     */
    public MiddlewareNotDirectoryException(String msg) {
        super(msg);
    }
}
