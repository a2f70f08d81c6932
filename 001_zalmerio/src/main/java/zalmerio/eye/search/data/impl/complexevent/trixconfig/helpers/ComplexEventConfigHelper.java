/*
 * Parses the JSON operation data of a trix query with a shared Jackson mapper and copies its
 * sections into a ComplexEventInfo. updateComplexEventInfoFromOperationalData sets the join keys,
 * node columns, condition, time frame and flags from the sections present. addEnrichments then
 * turns the default and custom enrichment maps into one request list, and toSet copies each column
 * list into a set. The same list is stored on the info and wrapped in a MetaDataEnrichment.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.EnrichmentBuilderRequest;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo.TrixConfigPojo;
import zalmerio.eye.search.query.parser.ParseOperationRequest;

/**
 * Reads the trix config (the JSON operation data of a trix query) into a ComplexEventInfo.
 */
public class ComplexEventConfigHelper {

	protected static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Fills the info from the config; empty operation data leaves the defaults. Each enrichment is named by its key;
	 * its "type" field gives the type (without one, the key is the type).
	 */
	public static void updateComplexEventInfoFromOperationalData(ComplexEventInfo info, String operationData, ParseOperationRequest parseOperationRequest) throws Exception {
		List<EnrichmentBuilderRequest> enrichments = new ArrayList<>();
		// With null or blank data nothing is parsed and the other fields keep their values, but
		// the info still gets an empty enrichment list and a MetaDataEnrichment over it.
		if (operationData != null && !operationData.isBlank()) {
			TrixConfigPojo config = mapper.readValue(operationData, TrixConfigPojo.class);
			// A section missing from the JSON leaves its fields on the info untouched.
			if (config.getTrix() != null) {
				info.setStrongColumnNameQueries(toSet(config.getTrix().getStrong()));
				info.setWeakColumnNameQueries(toSet(config.getTrix().getWeak()));
			}
			if (config.getCepNode() != null) {
				info.setNameColumnNameQueries(toSet(config.getCepNode().getName()));
				info.setTypeColumnNameQueries(toSet(config.getCepNode().getType()));
				info.setGroupColumnNameQueries(toSet(config.getCepNode().getGroups()));
			}
			if (config.getCep() != null) {
				info.setCustomCondition(config.getCep().getCondition());
			}
			if (config.getTimeframe() != null) {
				info.setLimitTimeFromStart(config.getTimeframe().getLimitFromStart());
			}
			info.setStartCondition(config.getStartRule());
			info.setEndCondition(config.getEndRule());
			// Boolean.parseBoolean gives false for null or any text but "true" (any case).
			info.setRunParallel(Boolean.parseBoolean(config.getRunOnDataInParallel()));
			info.setChangesOnly(Boolean.parseBoolean(config.getChangesOnly()));
			info.setIncludeInStatisticsQueryFilter(config.getIncludeInStatisticsQueryFilter());
			// Default enrichments go in first, so they lead the list and the display names.
			addEnrichments(enrichments, config.getDefaultEnrichments(), true);
			addEnrichments(enrichments, config.getEnrichments(), false);
		}
		info.setEnrichmentBuilderRequestList(enrichments);
		info.setMetaDataEnrichment(new MetaDataEnrichment(enrichments));
	}

	protected static void addEnrichments(List<EnrichmentBuilderRequest> result, Map<String, JsonNode> enrichments, boolean isDefault) {
		if (enrichments == null)
			return;
		for (Map.Entry<String, JsonNode> e : enrichments.entrySet()) {
			// For example, {"geo": {"type": "ip"}} gives type "ip" with name "geo", while
			// {"logInfoKey": {}} gives type "logInfoKey" with no name.
			JsonNode type = e.getValue() == null ? null : e.getValue().get("type");
			if (type == null) {
				result.add(new EnrichmentBuilderRequest(e.getKey(), null, isDefault));
			} else {
				result.add(new EnrichmentBuilderRequest(type.asText(), e.getKey(), isDefault));
			}
		}
	}

	protected static HashSet<String> toSet(Collection<String> values) {
		// A missing list stays null rather than becoming an empty set.
		return values == null ? null : new HashSet<>(values);
	}
}
