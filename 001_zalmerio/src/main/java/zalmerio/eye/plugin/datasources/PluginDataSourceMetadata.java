package zalmerio.eye.plugin.datasources;

import zalmerio.eye.plugin.PluginSubpartMetadata;

/**
 * Metadata of a plugin subpart that reads data (data sources, complex and anomaly functions).
 */
public class PluginDataSourceMetadata extends PluginSubpartMetadata {
}
