package zalmerio.eye.search.data.impl.complexevent;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One enrichment of a trix config: its type, its name (null when the type names it) and whether it is a default one.
 */
@Getter
@AllArgsConstructor
public class EnrichmentBuilderRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are no setters, so the values are fixed at construction.
	 */
	protected String enrichmentType;
	protected String enrichmentName;
	/**
	 * True for entries from the config's defaultEnrichments section.
	 */
	protected boolean defaultEnrichments;
}
