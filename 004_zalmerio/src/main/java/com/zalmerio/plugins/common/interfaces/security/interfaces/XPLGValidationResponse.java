/*
 * Result holder for one validation call: the principal, user info and context, extra response
 * parameters, the validator state and an HTTP response for the client. Every field starts null
 * except state, which starts as NONE. An unfilled response therefore reports no decision, rather
 * than VALID or NOT_VALID.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;

import java.security.Principal;
import java.util.Map;

public class XPLGValidationResponse {

	protected Principal principal = null;

	protected XPLGUserInfo userInfo = null;

	protected XPLGUserContext userContext = null;

	/**
	 * The setter stores the caller's map reference itself, so later changes the caller makes to
	 * that map show through the getter.
	 */
	protected Map<String, Object> userResponseParameters = null;

	protected XPLGValidatorState state = XPLGValidatorState.NONE;
	
	protected ZalmeRioHttpResponse clientResponse = null;

	public Principal getPrincipal() {
		return principal;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public XPLGUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(XPLGUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public XPLGUserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(XPLGUserContext userContext) {
		this.userContext = userContext;
	}

	public Map<String, Object> getUserResponseParameters() {
		return userResponseParameters;
	}

	public void setUserResponseParameters(Map<String, Object> userResponseParameters) {
		this.userResponseParameters = userResponseParameters;
	}

	public XPLGValidatorState getState() {
		return state;
	}

	public void setState(XPLGValidatorState state) {
		this.state = state;
	}

	public ZalmeRioHttpResponse getClientResponse() {
		return clientResponse;
	}

	public void setClientResponse(ZalmeRioHttpResponse clientResponse) {
		this.clientResponse = clientResponse;
	}

	
	
	
	
}
