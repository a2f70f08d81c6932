/*
 * Carries a call's result, HTTP status and error message back to the caller. Setting an error
 * marks the response failed, and error text has <br> tags turned into newlines.
 */
package zalmerio.middleware.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ZalmeRioResponse {
    private boolean success;
    private String errorMessage;
    private Object response;
    private int httpStatusCode;

    /**
     * Reports failure whenever an error message is present, even if success is true. For example,
     * setParams(true, 200, "x") still gives false here.
     */
    public boolean isSuccess() {
        return success && errorMessage == null;
    }

    public void setErrorMessage(String errorMessage) {
        success = false;
        this.errorMessage = updateErrorMessage(errorMessage);
    }

    protected String updateErrorMessage(String errorMessage){
        if (errorMessage != null){
            errorMessage = errorMessage.replaceAll("<[Bb][Rr]>", "\n");
        }
        return errorMessage;
    }

    public void setParams(boolean success,  int statusCode, String errorMessage) {
        this.success = success;
        this.httpStatusCode = statusCode;
        this.errorMessage = updateErrorMessage(errorMessage);
    }



}
