/*
 * Extends RestDelegateConfigObject with one extra field, a RestPluginValidatorSettings reference
 * with a plain getter and setter.
 */
package com.zalmerio.plugins.impl.security.validators.rest.pojo;

import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateConfigObject;

public class RestValidatorConfigObject extends RestDelegateConfigObject
{
    /**
     * Null until setActionsSettings runs; the getter never creates one on demand.
     */
    protected RestPluginValidatorSettings actionsSettings = null;

    public RestValidatorConfigObject()
    {

    }

    public RestPluginValidatorSettings getActionsSettings()
    {
        return actionsSettings;
    }

    public void setActionsSettings(RestPluginValidatorSettings actionsSettings)
    {
        this.actionsSettings = actionsSettings;
    }
}
