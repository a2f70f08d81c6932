/*
 * Holds the settings for one complex-event search on top of the transaction search settings it
 * extends, including the filter conditions, enrichment requests and column-name query sets. update
 * must run with the user's context before the start and end filter wrappers can be used.
 * addRealNames builds a map from prefixed column names to the underlying names they stand for.
 * getEnrichments turns the stored enrichment requests into a sorted list of column descriptors.
 * Fields marked transient are rebuilt at run time and are not carried by Java serialization.
 */
package zalmerio.eye.search.data.impl.complexevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;

@Getter
@Setter
public class ComplexEventInfo extends TransactionInfo {

  @Serial
  private static final long serialVersionUID = -4243523211524270028L;
  public static final String ANY_LOG_TYPE = "*";




  public static final Set<String> DEFAULT_SYSTEM_ENRICHMENTS = Set.of("name", "groups", "type");
  protected HashSet<String> strongColumnNameQueries = null;
  protected HashSet<String> weakColumnNameQueries = null;
  protected HashSet<String> groupColumnNameQueries = null;
  protected HashSet<String> typeColumnNameQueries = null;
  protected HashSet<String> nameColumnNameQueries = null;
  protected String customCondition = null;
  protected String startCondition = null;
  protected String endCondition = null;
  protected String includeInStatisticsQueryFilter = null;
  protected boolean changesOnly = false;

  protected boolean runParallel = false;

  protected long limitTimeFromStart = -1;

  /**
   * Jackson skips this list, so it has to be filled outside JSON binding before getEnrichments is
   * called.
   */
  @JsonIgnore
  protected List<EnrichmentBuilderRequest> enrichmentBuilderRequestList = new ArrayList<>();

  /**
   * These wrappers stay null until update runs with a non-empty start or end condition.
   */
  protected transient TransactionQueryFilterWrapper startQueryFilterWrapper = null;
  protected transient TransactionQueryFilterWrapper endQueryFilterWrapper = null;
  protected transient MetaDataEnrichment metaDataEnrichment = null;
  /**
   * Keys carry the complex-event prefix that addRealNames adds, and values are sets, so repeated
   * names collapse.
   */
  protected transient Map<String, java.util.Collection<String>> colNameToRealNames = new HashMap<>();

  /**
   * An empty or null condition leaves its wrapper as it was. Time-frame support is switched on in
   * every case, after both wrappers are built.
   */
  public void update(UserContext userContext) throws Exception {
    if (StringUtils.isNotEmpty(startCondition)) {
      startQueryFilterWrapper = new TransactionQueryFilterWrapper(startCondition);
      startQueryFilterWrapper.update(userContext);
    }
    if (StringUtils.isNotEmpty(endCondition)) {
      endQueryFilterWrapper = new TransactionQueryFilterWrapper(endCondition);
      endQueryFilterWrapper.update(userContext);
    }
    setSupportTimeFrames(true);
  }

  /**
   * A null column name or an empty varargs array adds nothing and creates no map entry.
   */
  public void addRealNames(String colName, String... realNames) {
    if (colName == null || ArrayUtils.isEmpty(realNames))
      return;

    addRealNames(colName, Arrays.asList(realNames));
  }

  public void addRealNames(String colName, Collection<String> realNames) {
    if (colName == null || CollectionUtils.isEmpty(realNames))
      return;

    // compute either reuses the existing set or installs an empty HashSet, and then the names are
    // added to it. For example, calling this twice for "a" with "x" and then "x","y" leaves one
    // set {x, y} under the prefixed "a".
    colNameToRealNames.compute(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + colName, (k, v) -> v == null ? new HashSet<>() : v).addAll(realNames);
  }

  /**
   * Each request's enrichment type must be non-null, because equals is called on it.
   */
  public List<EnrichmentPojo> getEnrichments() {
    final List<EnrichmentPojo> result = new ArrayList<>();
    for (EnrichmentBuilderRequest r : enrichmentBuilderRequestList) {
      if (r.getEnrichmentType().equals("logInfoKey")) {
        // A "logInfoKey" request does not add a single entry. It adds one entry per value in the
        // shared static map, each marked as default and system.
        LogInfoBasedEnrichment.keyToEnrichmentMetaQuery.values().forEach(value -> result.add(new EnrichmentPojo(value.getColumnName(), true, true)));
      } else {
        // Falls back to the type when no name is set. With an empty name and type "geo", the
        // column becomes both prefixes plus "geo", and it is marked system.
        String columnName = StringUtil.isNotEmpty(r.getEnrichmentName()) ? r.getEnrichmentName() : r.getEnrichmentType();
        columnName = SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + columnName;
        boolean isSystem = StringUtil.isEmpty(r.getEnrichmentName()) || DEFAULT_SYSTEM_ENRICHMENTS.contains(r.getEnrichmentName());
        result.add(new EnrichmentPojo(columnName, r.isDefaultEnrichments(), isSystem));
      }
    }
    // Sorting ignores case, so "Name" and "name" compare equal and keep their insertion order.
    result.sort((l, r) -> l.columnName.compareToIgnoreCase(r.columnName));
    return result;
  }

  public record EnrichmentPojo(String columnName, boolean isDefaultEnrichment, boolean isSystem){}

}
