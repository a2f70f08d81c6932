/*
 * Declares a web base URL lookup and a keyed property lookup with fallback default.
 */
package com.zalmerio.plugins.common.interfaces.services.system;

public interface SysInfoService {

    String getWebBaseUrl(boolean http);

    String getProperty(String key, String defaultValue);
}
