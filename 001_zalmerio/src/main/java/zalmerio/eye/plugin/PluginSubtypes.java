package zalmerio.eye.plugin;

/**
 * getRelatedPlugins visits every value, so a new type is searched there too.
 */
public enum PluginSubtypes {
	Sender, Listener, DataSource, ComplexFunction, AnomalyFunction, FlowComponent, DataForwarder, Validator
}
