package zalmerio.eye.plugin.security.auth;

import zalmerio.eye.plugin.PluginSubpartMetadata;

/**
 * Metadata of a plugin security validator subpart.
 */
public class PluginSecurityAuthMetadata extends PluginSubpartMetadata {
}
