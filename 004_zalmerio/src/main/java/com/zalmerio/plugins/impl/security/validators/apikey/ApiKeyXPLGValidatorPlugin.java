/*
 * Registers the API key validator under plugin id "apikey". The instance creator ignores the
 * requested subpart id and returns a new ApiKeySecurityValidator on every call, so instances share
 * only that class's static members.
 */
package com.zalmerio.plugins.impl.security.validators.apikey;

import com.zalmerio.plugins.common.AbstractPlugin;
import com.zalmerio.plugins.common.exception.UnmatchedPluginKeyException;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;

@PluginId(id = "apikey")
public class ApiKeyXPLGValidatorPlugin extends AbstractPlugin {
  @InstanceCreator
  public PluginSubpart createInstance(String subpartId) throws UnmatchedPluginKeyException {
    return new ApiKeySecurityValidator();
  }
}
