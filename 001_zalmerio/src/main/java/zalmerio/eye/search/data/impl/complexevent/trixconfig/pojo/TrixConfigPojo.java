/*
 * Setter-bound holder for one configuration document, with nested config sections, start and end
 * rules, and enrichments kept as raw JsonNode trees keyed by name. The flags for parallel runs and
 * changes-only are kept as strings, so callers must parse them.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import lombok.Setter;

@Setter
public class TrixConfigPojo {

	protected TrixConfig trix;
	protected CepConfig cep;
	protected CepNodeConfig cepNode;
	protected TimeFrameConfig timeframe;

	protected String startRule;
	protected String endRule;

	protected String runOnDataInParallel;

	/**
	 * Values stay unparsed JSON, so each enrichment's shape is only interpreted by whoever reads
	 * it.
	 */
	protected Map<String, JsonNode> enrichments;
	protected Map<String, JsonNode> defaultEnrichments;

	protected String changesOnly;

	protected String includeInStatisticsQueryFilter;

	public TrixConfig getTrix() {
		return trix;
	}

	public CepConfig getCep() {
		return cep;
	}

	public CepNodeConfig getCepNode() {
		return cepNode;
	}

	public TimeFrameConfig getTimeframe() {
		return timeframe;
	}

	public String getStartRule() {
		return startRule;
	}

	public String getEndRule() {
		return endRule;
	}

	public String getRunOnDataInParallel() {
		return runOnDataInParallel;
	}

	public Map<String, JsonNode> getEnrichments() {
		return enrichments;
	}

	public Map<String, JsonNode> getDefaultEnrichments() {
		return defaultEnrichments;
	}

	public String getChangesOnly() {
		return changesOnly;
	}

	public String getIncludeInStatisticsQueryFilter() {
		return includeInStatisticsQueryFilter;
	}
}
