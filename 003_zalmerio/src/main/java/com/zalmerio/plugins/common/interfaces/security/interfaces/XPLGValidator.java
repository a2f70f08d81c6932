/*
 * Checks a user from a validation request and returns the outcome.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

public interface XPLGValidator extends XPLGSecurity {

    /**
     * Validate user.
     */
    public XPLGValidationResponse validate(XPLGValidationRequest request);



}
