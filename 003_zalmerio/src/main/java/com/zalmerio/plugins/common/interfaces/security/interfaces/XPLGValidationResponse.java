/*
 * Validation result holding the principal, user info, user context, response parameters and
 * validator state, each null until filled.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

import java.security.Principal;
import java.util.Map;

public class XPLGValidationResponse {
    protected Principal principal = null;

    protected XPLGUserInfo userInfo = null;
    protected XPLGUserContext useContext = null;

    protected Map<String, Object> userResponseParameters = null;

    protected XPLGValidatorState state = null;

}
