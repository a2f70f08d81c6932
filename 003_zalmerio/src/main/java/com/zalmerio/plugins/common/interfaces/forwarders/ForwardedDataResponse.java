/*
 * Holds one integer status for a forward attempt: 0 not set, 1 ok, 2 error. A new instance starts
 * at 0; ok() and error() build instances already marked. The boolean setStatus maps true to 1 and
 * false to 2, while the int overload stores any value unchecked. isStatusOk and isStatusError read
 * through getStatus, so both are false for 0 or any other unknown value.
 */
package com.zalmerio.plugins.common.interfaces.forwarders;

public class ForwardedDataResponse
{
    public static final int STATUS_NA = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 2;
    
    protected int status = STATUS_NA;
    
    public static ForwardedDataResponse ok()
    {
        ForwardedDataResponse forwardedDataResponse = new ForwardedDataResponse();
        forwardedDataResponse.setStatusOk();
        return forwardedDataResponse;
    }

    public static ForwardedDataResponse error()
    {
        ForwardedDataResponse forwardedDataResponse = new ForwardedDataResponse();
        forwardedDataResponse.setStatusError();
        return forwardedDataResponse;
    }
    
    /**
     * This overload can only produce ok or error, never the not-set value.
     */
    public void setStatus(boolean ok)
    {
        if (ok)
        {
            setStatusOk();
        }
        else
        {
            setStatusError();
        }
    }
    
    public boolean isStatusOk()
    {
        return getStatus() == STATUS_OK;
    }
    
    public void setStatusOk()
    {
        setStatus(STATUS_OK);
    }
    
    public boolean isStatusError()
    {
        return getStatus() == STATUS_ERROR;
    }
    
    public void setStatusError()
    {
        setStatus(STATUS_ERROR);
    }

    /**
     * The is-checks call this rather than reading the field, so a subclass that overrides it
     * changes their results.
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Any int is accepted: storing 7 makes isStatusOk and isStatusError both false.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }
}
