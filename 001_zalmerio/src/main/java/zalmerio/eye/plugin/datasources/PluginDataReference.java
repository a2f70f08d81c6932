package zalmerio.eye.plugin.datasources;

import java.util.Objects;

import zalmerio.eye.data.source.DataReference;

/**
 * The position of a plugin data source: the reference string its DataSourceReference carries.
 */
public class PluginDataReference implements DataReference {

	private final String reference;

	public PluginDataReference(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses the reference string only, and two null references are equal.
		return obj instanceof PluginDataReference && Objects.equals(reference, ((PluginDataReference) obj).reference);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(reference);
	}

	@Override
	public String toString() {
		return reference;
	}
}
