/*
 * Validation contract in which only validate must be implemented; login forwards to it, and
 * callback and logout return null unless overridden.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

public interface XPLGValidator extends XPLGSecurity {

	public XPLGValidationResponse validate(XPLGValidationRequest validateRequest);
	
	
	default public XPLGValidationResponse login(XPLGValidationRequest validateRequest) {
		
		return validate(validateRequest);
	}
	
	default public XPLGValidationResponse callback(XPLGValidationRequest validateRequest) {
		return null;
	}

	default public XPLGValidationResponse logout(XPLGValidationRequest validateRequest) {
		return null;
	}
	
}
