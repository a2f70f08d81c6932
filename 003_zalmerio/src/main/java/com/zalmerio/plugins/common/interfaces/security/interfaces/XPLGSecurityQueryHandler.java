package com.zalmerio.plugins.common.interfaces.security.interfaces;

/**
 * Extends the XPLGSecurity marker; query maps an XPLGSecurityQuery to an XPLGSecurityQueryResult.
 */
public interface XPLGSecurityQueryHandler extends XPLGSecurity {
    /**
     * Run a security query and return its result
     */
    public XPLGSecurityQueryResult query(XPLGSecurityQuery query);

}
