package zalmerio.eye.data.source;

/**
 * Builds the data references of a data source.
 */
public interface DataReferenceBuilder {
}
