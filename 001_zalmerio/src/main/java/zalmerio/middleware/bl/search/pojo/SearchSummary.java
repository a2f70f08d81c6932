/*
 * Mutable record of one search run's outcome: result, event and log counts, the time range as text
 * and as UTC timestamps, paging sizes, the search term variants and status flags. Lombok generates
 * most accessors, while the four boolean flags get hand-written ones without the extra "is" prefix
 * in the setters. The events template text defaults to the configured no-limit template.
 */
package zalmerio.middleware.bl.search.pojo;

import lombok.Getter;
import lombok.Setter;

import zalmerio.config.Configuration;

/**
 * POJO representing summary of search query execution
 */
@Setter
@Getter
public class SearchSummary {
    private long numOfResults;
    private long numOfMatchingEvents;
    private long numOfLogs;
    private String startTime;
    private String endTime;
    private long startTimestampUTC;
    private long endTimestampUTC;
    private String progressMessage;
    private String customStatusMessage;
    private int numOfRecordsPerPage;
    private int numberOfPagesInPageGroup;
    protected String searchTerm;
    protected String fancySearchTerm;
    protected String savedSearchTerm;
    protected SearchExecutionInfo executionInfo;
    private TimeContext timeContext;
    /**
     * The first SearchSummary constructed loads Templates and therefore reads configuration; every
     * later instance reuses the value already read.
     */
    private String numOfEventsTemplate = Templates.NO_LIMIT;

    private boolean isProcessing;
    private boolean isSearchRunning;
    private boolean isComplex;

    private boolean isHasEvents;

    public boolean isComplex() {
        return isComplex;
    }

    public void setComplex(boolean isComplex) {
        this.isComplex = isComplex;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }

    public boolean isSearchRunning() {
        return isSearchRunning;
    }

    public void setSearchRunning(boolean isSearchRunning) {
        this.isSearchRunning = isSearchRunning;
    }


    public boolean isHasEvents() {
        return isHasEvents;
    }

    public void setHasEvents(boolean hasEvents) {
        isHasEvents = hasEvents;
    }

    /**
     * Each template is read once, when this class initializes, from the properties manager with
     * the second argument as its default. Both defaults are the same text with a
     * ${numOfMatchingEvents} placeholder.
     */
    public static class Templates {
        public static String LIMIT_APPLIED =  Configuration.getInstance().getPropertiesManager().getProperty(
                "zalmerio.eye.search.eventsLimit.templates.limitApplied",
                "based on ${numOfMatchingEvents} events");
        public static String NO_LIMIT  = Configuration.getInstance().getPropertiesManager().getProperty(
                "zalmerio.eye.search.eventsLimit.templates.noLimit",
                "based on ${numOfMatchingEvents} events");

    }
}
