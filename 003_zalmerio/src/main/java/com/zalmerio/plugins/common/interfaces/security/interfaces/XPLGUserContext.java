/*
 * Holds a user's groups, roles, policy, extra parameters and flags. By default the user is not
 * temporary but is deletable and editable, and the sets and map start null.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

public class XPLGUserContext {
    protected boolean isTemporery = false;
    protected boolean isDeletable = true;
    protected boolean isEditable = true;

    protected Set<Principal> groups = null;
    protected Set<Principal> roles = null;

    protected String policy = null;

    protected Map<String, Object> additionalParameters = null;
}
