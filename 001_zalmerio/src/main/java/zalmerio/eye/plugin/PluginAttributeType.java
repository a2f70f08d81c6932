package zalmerio.eye.plugin;

/**
 * The arrays of metadata.json that list a plugin's subparts.
 */
public enum PluginAttributeType {
	/**
	 * The constant names are the array names, so renaming a constant changes which array it stands
	 * for.
	 */
	senders, listeners, datasources, complexfunctions, anomalyfunctions, flowComponents, dataForwarders, validators
}
