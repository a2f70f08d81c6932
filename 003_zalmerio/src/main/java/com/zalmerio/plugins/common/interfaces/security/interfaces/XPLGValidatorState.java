/*
 * Validation outcome: valid, not valid, or an error occurred.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

public enum XPLGValidatorState {
    VALID,
    NOT_VALID,
    ERROR

}
