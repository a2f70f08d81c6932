/*
 * Outcome of a validation; NONE is the state a fresh response starts with.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

public enum XPLGValidatorState {
	NONE, VALID, NOT_VALID, ERROR
}
