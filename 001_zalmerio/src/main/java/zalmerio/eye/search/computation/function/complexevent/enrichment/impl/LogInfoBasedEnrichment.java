package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

/**
 * Enriches a complex event with the info of the logs its events came from (enrichment type "logInfoKey").
 */
public class LogInfoBasedEnrichment {

	public static final String TYPE = "logInfoKey";

	/** The log info keys and the complex event column each fills. */
	public static final Map<String, EnrichmentMetaQuery> keyToEnrichmentMetaQuery = new LinkedHashMap<>();

	static {
		for (String key : new String[] {"name", "groups", "type"}) {
			// For key "name" the column is "cep." + "meta." + "name" = "cep.meta.name".
			keyToEnrichmentMetaQuery.put(key, new EnrichmentMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + key));
		}
	}

	@Getter
	@AllArgsConstructor
	public static class EnrichmentMetaQuery {
		protected final String columnName;
	}
}
