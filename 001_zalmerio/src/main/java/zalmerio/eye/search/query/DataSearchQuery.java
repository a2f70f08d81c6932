/*
 * Serializable holder for one search request: the search strings, per-source queries, sets of
 * ignored and empty sources, saved search names and error details, each with Lombok-generated
 * getters and setters. Fields marked JsonIgnore are skipped by Jackson.
 */
package zalmerio.eye.search.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.search.query.parser.DataSearchQueryParsingInfo;

public class DataSearchQuery implements Serializable {

  private static final long serialVersionUID = -5500682142086550978L;

  @Setter
  @Getter
  protected String searchString = "";
  @Setter
  @Getter
  protected String searchOrigString = "";

  @Setter
  @Getter
  @JsonIgnore
  protected HashMap<String, String> sourcesToQueries = null;
  @Setter
  @Getter
  @JsonIgnore
  protected String allQuery = null;
  @Setter
  @Getter
  @JsonIgnore
  protected Set<String> ignoreSources = new HashSet<>();
  @Setter
  @Getter
  @JsonIgnore
  protected Set<String> emptySources = new HashSet<>();
  @Setter
  @Getter
  protected Set<String> savedSearches = null;

  @Setter
  @Getter
  @JsonIgnore
  protected boolean usingSources = false;

  @Setter
  @Getter
  @JsonIgnore
  protected String errorTitle = null;
  @Setter
  @Getter
  @JsonIgnore
  protected String errorMessage = null;
  @Setter
  @Getter
  @JsonIgnore
  protected String errorQuery = null;

  public DataSearchQuery() {
  }

  public boolean hasSavedSearches() {
    // A null set and an empty set both count as having no saved searches.
    return savedSearches != null && !savedSearches.isEmpty();
  }


  public DataSearchQueryParsingInfo getParsingInfo() {
    // Builds the parsing info from searchString alone, so the other fields play no part in it.
    return DataSearchQueryParsingInfo.builder().setSimpleFilter(searchString).build();
  }
}
