/*
 * Declares two string placeholder-replacement operations, one of them taking a caller-supplied
 * key-value map.
 */
package com.zalmerio.plugins.common.interfaces.services.system;

import java.util.Map;

public interface SysUtilService {

    String replaceWithSystemPlaceholders(String input);

    String replacePlaceholders(String input, Map<String, String> map);
}
