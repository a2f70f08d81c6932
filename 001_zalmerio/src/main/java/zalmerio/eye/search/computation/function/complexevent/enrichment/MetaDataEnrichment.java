/*
 * Turns the enrichment requests of a trix config into the names of the columns they add to a
 * complex event. The constructor keeps the request list as given, and getListOfAllDisplayNames
 * walks it in order: a log info request expands into one name per log info key, and any other
 * request gives one "meta." name.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.data.impl.complexevent.EnrichmentBuilderRequest;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.util.StringUtil;

/**
 * The enrichments of a complex event, built from the enrichment requests of its trix config.
 */
public class MetaDataEnrichment {

	protected final List<EnrichmentBuilderRequest> requests;

	public MetaDataEnrichment(List<EnrichmentBuilderRequest> requests) {
		this.requests = requests;
	}

	/** The names of the columns the enrichments add, without the cep prefix (meta.name...). */
	public Collection<String> getListOfAllDisplayNames() {
		// A LinkedHashSet keeps first-seen order and drops repeats, so two log info requests add
		// their three names only once.
		Collection<String> result = new LinkedHashSet<>();
		for (EnrichmentBuilderRequest r : requests) {
			if (LogInfoBasedEnrichment.TYPE.equals(r.getEnrichmentType())) {
				for (LogInfoBasedEnrichment.EnrichmentMetaQuery query : LogInfoBasedEnrichment.keyToEnrichmentMetaQuery.values()) {
					// Strips the "cep." prefix, so "cep.meta.name" becomes "meta.name".
					result.add(query.getColumnName().substring(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR.length()));
				}
			} else {
				// A request without a name is named by its type, so {"geo": {}} gives "meta.geo".
				String name = StringUtil.isNotEmpty(r.getEnrichmentName()) ? r.getEnrichmentName() : r.getEnrichmentType();
				result.add(SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + name);
			}
		}
		return result;
	}
}
