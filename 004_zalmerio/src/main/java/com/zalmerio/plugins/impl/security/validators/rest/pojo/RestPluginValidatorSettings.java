/*
 * Holds a REST validator's action settings as plain mutable state: five single
 * RestDelegateSettingsAction slots, each with its own getter and setter, plus a string-keyed map
 * of further actions. Nothing here validates, copies or fills in defaults, so whatever a setter
 * receives, null included, is what the matching getter returns.
 */
package com.zalmerio.plugins.impl.security.validators.rest.pojo;

import com.zalmerio.plugins.impl.core.rest.pojo.RestDelegateSettingsAction;

import java.util.Map;

public class RestPluginValidatorSettings
{
    /**
     * Every slot starts as null and stays so until its setter runs, so readers must handle an
     * unset action.
     */
    protected RestDelegateSettingsAction init = null;
    protected RestDelegateSettingsAction validation = null;
    protected RestDelegateSettingsAction login = null;
    protected RestDelegateSettingsAction callback = null;
    protected RestDelegateSettingsAction logout = null;

    /**
     * Stored by reference: the map given to setActions is the same object getActions returns, so
     * changes made through either are shared.
     */
    protected Map<String, RestDelegateSettingsAction> actions = null;

    public RestPluginValidatorSettings()
    {

    }

    public RestDelegateSettingsAction getValidation()
    {
        return validation;
    }

    public void setValidation(RestDelegateSettingsAction validation)
    {
        this.validation = validation;
    }

    public RestDelegateSettingsAction getLogin()
    {
        return login;
    }

    public void setLogin(RestDelegateSettingsAction login)
    {
        this.login = login;
    }

    public RestDelegateSettingsAction getCallback()
    {
        return callback;
    }

    public void setCallback(RestDelegateSettingsAction callback)
    {
        this.callback = callback;
    }

    public RestDelegateSettingsAction getLogout()
    {
        return logout;
    }

    public void setLogout(RestDelegateSettingsAction logout)
    {
        this.logout = logout;
    }

    public RestDelegateSettingsAction getInit()
    {
        return init;
    }

    public void setInit(RestDelegateSettingsAction init)
    {
        this.init = init;
    }

    public Map<String, RestDelegateSettingsAction> getActions()
    {
        return actions;
    }

    public void setActions(Map<String, RestDelegateSettingsAction> actions)
    {
        this.actions = actions;
    }
}
