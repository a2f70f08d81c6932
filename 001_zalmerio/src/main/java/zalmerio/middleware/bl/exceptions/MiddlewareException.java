package zalmerio.middleware.bl.exceptions;

import lombok.Generated;

public class MiddlewareException extends Exception {

    private static final long serialVersionUID = 8174817247740675907L;
    protected String detailedMsg;
    private final int httpStatus;

    public MiddlewareException(String msg, Exception ex) {
        super(msg, ex);
        this.httpStatus = 200;
    }

    public MiddlewareException(String msg, Exception ex, int httpStatus) {
        super(msg, ex);
        this.httpStatus = httpStatus;
    }

    public MiddlewareException(String msg) {
        super(msg);
        this.httpStatus = 200;
    }

    public MiddlewareException(String msg, int httpStatus) {
        super(msg);
        this.httpStatus = httpStatus;
    }

    @Generated
    public void setDetailedMsg(String detailedMsg) {
        this.detailedMsg = detailedMsg;
    }

    @Generated
    public String getDetailedMsg() {
        return detailedMsg;
    }

    @Generated
    public int getHttpStatus() {
        return httpStatus;
    }

}
