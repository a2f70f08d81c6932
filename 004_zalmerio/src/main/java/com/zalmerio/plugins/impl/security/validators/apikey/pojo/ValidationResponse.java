/*
 * Carries the principal and state that isTokenValid decides back to validate, which copies both
 * into its XPLGValidationResponse; both fields stay null until set.
 */
package com.zalmerio.plugins.impl.security.validators.apikey.pojo;

import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidatorState;

import java.security.Principal;

public class ValidationResponse {
  protected Principal principal;
  protected XPLGValidatorState state;

  public Principal getPrincipal() {
    return principal;
  }

  public void setPrincipal(Principal principal) {
    this.principal = principal;
  }

  public XPLGValidatorState getState() {
    return state;
  }

  public void setState(XPLGValidatorState state) {
    this.state = state;
  }
}
