package zalmerio.eye.data.source;

import java.io.Serializable;

/**
 * A position in a data source, to go back to.
 */
public interface DataReference extends Serializable {
}
