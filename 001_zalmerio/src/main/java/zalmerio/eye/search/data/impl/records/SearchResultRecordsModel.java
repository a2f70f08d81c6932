/*
 * Merges records from many logs into one time-ordered stream for a search view. One head record
 * per log is loaded in parallel by LbmLoader tasks and kept in searchResultRecords, which
 * recordsComparator keeps sorted so index 0 is always the next record to emit. next and prev call
 * doOp; doOp emits the head, refills it from that log's browsing manager and re-sorts. Once sort,
 * limit or percentile has filled rowsEvents, doOp only pages through that list by currentIndex.
 * Streaming adds logs later: StreamingLogs loads them on a pool thread, and updateStreamingRecords
 * merges the buffered records into the head array. A position is kept as a SearchDataRecordsRef of
 * per-log data references plus a validate record, which goToRef uses to resume and to check that
 * the data has not changed.
 */
package zalmerio.eye.search.data.impl.records;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DocScores;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.util.ClientDataQueryInfo;
import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.persistancy.list.CustomSortableList;
import zalmerio.eye.persistancy.list.PersistedListSortRequest;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelMultiRecordEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb.LargeScaleMapDBRecordsInitRequest;
import zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb.LargeScaleRecordCreator;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.resources.SearchLogsResourcesManager;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.search.ui.PreparedSearchResultRecord;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Also serves as the LargeScaleRecordCreator for persisted event lists: createEventsList passes
 * this instance as creator, and the createRecord overloads rebuild events from a log id, a data
 * reference key and a time.
 */
public class SearchResultRecordsModel extends SearchResultDataModel implements LargeScaleRecordCreator<SearchDataModelRecordEvent> {

	private static final long serialVersionUID = 667176297742030618L;
	/**
	 * Shared by all instances. doOp and updateSearchRecrodWithRecord use it to compare a record's
	 * StoreFileDataReference with the topRef entry of its log; a result of 0 or more means the
	 * record is at or past the top bound and is dropped.
	 */
	protected static StoreDataSourceComparator dataStoreComparator = new StoreDataSourceComparator();
	/**
	 * Upper bound on loader and disposer threads. The real count is the minimum of this and the
	 * number of logs, so 10 configured with 3 logs gives 3 threads. At 0 or below, loadLbms starts
	 * no loaders at all.
	 */
	protected int THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.logLoaderThreadsCount", 10);
	/**
	 * At -1 no load timing is audited. At 0 or more, LbmLoader.run writes an audit event whenever
	 * load time plus first-fetch time reaches this many milliseconds.
	 */
	protected long MIN_LOAD_TIME_TO_LOG = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.minLoadTimeToLog",-1);
	/**
	 * Threshold for clearResultsMemory. At 0 or below that trimming never runs.
	 */
	protected int OPTIMIZE_MEMORY_MAX_LOGS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.optimize.maxLogs",500);
	/**
	 * At -1 createEventsList always returns an ArrayList. Otherwise lists expected to hold more
	 * events than this are built as persisted large-scale lists.
	 */
	protected int MIN_ROW_EVENTS_FOR_OPTIMIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.optimize.minRowEventsForOptmize",-1);
	protected final boolean PRINT_PERFORMANCE_RECORDS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance.records",false);
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_RECORDS || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance",false);
	protected final boolean USE_DATA_COLUMNS_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.useDataColumnsOnly.enabled",false);
	protected final boolean USE_DATA_COLUMNS_SEARCH_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.useDataColumnsOnly.serachOnly",true);
	/**
	 * True only when USE_DATA_COLUMNS_ONLY is also true. updateClientInfo reads it to decide
	 * whether a plain search without a complex query may keep a reduced column set.
	 */
	protected final boolean USE_DATA_COLUMNS_SIMPLE_SEARCH = USE_DATA_COLUMNS_ONLY && 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.useDataColumnsOnly.simpleSearch",true);
	/**
	 * True only when USE_DATA_COLUMNS_ONLY is also true. It makes updateClientInfo drop the
	 * reduced column set whenever a needed column is not among the stored transformer columns.
	 */
	protected final boolean USE_DATA_COLUMNS_STORED_ONLY = USE_DATA_COLUMNS_ONLY && 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.useDataColumnsOnly.storedOnly",true);
	/**
	 * With both properties at their default of true, this reduces to "not allowed as master or
	 * processor". Setting the uionly property to false makes it follow the base property alone.
	 */
	protected boolean LIMIT_RECORDS_TO_SEARCH_RESULTS = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.limitRecordsToSearchResults", true)
			&& (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.limitRecordsToSearchResults.uionly", true)
			|| !Configuration.getInstance().isAllowedMasterOrProcessor(true));
	protected boolean MULTI_LOGS_GOTO_REF_VALIDATION = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.multilogs.gotoref.validations",true);
	protected boolean MULTI_LOGS_GOTO_REF_VALIDATION_SEARCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.multilogs.search.gotoref.validations",true);
	
	/**
	 * Transient, so postSerialize builds a new one. setForward keeps its direction equal to the
	 * model's, which decides whether sorting puts the earliest or the latest head first.
	 */
	protected transient SearchResultRecordsComparator recordsComparator = new SearchResultRecordsComparator();
	/**
	 * Source log ids. The head array is re-sorted, so its positions do not follow this order;
	 * lookups by id go through logIdsToSearchRecordsResults. getMetaData and
	 * updateStreamingRecords can replace the array.
	 */
	protected String [] logIds;
	protected HashMap logIdToFilterCollection = new HashMap();
	/**
	 * One head per loaded log, sized from filterLogsIds when that is set. addSearchResultRecord
	 * fills it slot by slot through index, and a head whose record is null has no more data in the
	 * current direction.
	 */
	protected transient SearchResultRecord [] searchResultRecords;
	protected transient HashSet<String> filterLogsIds = null;
	/**
	 * Holds the extra records an LbmLoader read beyond the first, keyed by that log's head record.
	 * doOp removes and emits them right after the head, so each batch is emitted once.
	 */
	protected transient HashMap<SearchResultRecord,ArrayList> multiRecordSearchResultRecords = new HashMap<SearchResultRecord,ArrayList>();
	protected transient HashMap logIdsToSearchRecordsResults = new HashMap();
	/**
	 * Used only in execute mode 1, by updateWorkingLbm and removeWorkingLbm, to track which
	 * browsing manager is currently reading for each log id.
	 */
	protected transient HashMap<String,LogBrowsingManager> logIdsToWorkingLogs = new HashMap<String,LogBrowsingManager>();
	/**
	 * Next free slot in searchResultRecords. updateLbms resets it to 0 before the loaders start.
	 */
	protected int index = 0;
	protected long maxRecordsToFetch;
	protected boolean logsResultsRunning = false;
	protected transient ThreadsUtilization threadsUtilization;
	protected boolean forward = true;
	protected transient SearchLogsResourcesManager slrm = null;
	protected boolean needToUpdateLbms = false;
	/**
	 * Current position, one data reference per log plus the validate record that goToRef compares
	 * against. goStart sets it to the limit ref itself, which updateRef clones before it writes.
	 */
	protected transient SearchDataRecordsRef ref = null;
	/**
	 * Built by updateLastRef: the end position of every log, used to resume from the end later.
	 */
	protected transient SearchDataRecordsRef lastRef = null;
	protected transient SearchDataRecordsRef topRef = null;
	protected transient HashSet<String> logsWithData = null;
	/**
	 * End references of monitored logs that produced no record, filled by
	 * addEmptyMonitorLastDataRef. updateLastRef checks it first.
	 */
	protected transient HashMap<String,DataReference> lastRefsMap = null;
	/**
	 * When not null, the model is in materialized mode and doOp pages through this list instead of
	 * reading logs. sort, limit, percentile and postSerialize fill it.
	 */
	protected transient List rowsEvents = null;
	/**
	 * Not transient, unlike rowsEvents. preSerialize stores the first page here and postSerialize
	 * makes it the rows list.
	 */
	protected List preparedRowsEvents  = null;
	protected long currentIndex = 0;
	protected SearchDataModelRecordsMeta meta = null;
	/**
	 * Holds the previous meta when streaming adds logs, so getMetaData can reuse the per-log meta
	 * instead of opening each log again.
	 */
	protected SearchDataModelRecordsMeta metaForSteamingReuse = null;
	/**
	 * Captured once at construction from the comparator. limit() compares against it before
	 * changing the comparator's no-date ordering.
	 */
	protected boolean isNoDateFirst = recordsComparator.isSortNoDateFirst();
	/**
	 * Set while goToRef rescans for its validate record. While it is set, updateFilter uses it as
	 * the date filter's minimum instead of the request start.
	 */
	protected Date verifyStartTime = null;
	protected boolean forceUpdateLbms = false;
	/**
	 * Log id to category name to column indexes, built by LbmLoader.run from the mask columns'
	 * comma-separated categories. updateClientIPExt reads it to add extension data to events.
	 */
	protected HashMap<String,HashMap<String,int[]>> logsToCategoriesMap = new HashMap<String,HashMap<String,int[]>>();
	protected boolean showMaskedData = false;
	/**
	 * Set by updateStreamingRecords when new heads were appended. doOp then re-sorts the array
	 * under the streaming lock before it emits.
	 */
	protected boolean logsResultsChanged = false;
	protected transient Future<?> streamingFuture = null;
	protected transient StreamingLogs streamingLogs = null;
	protected boolean isStreaming = false;
	protected boolean prepareStreamToFinish = false;
	/**
	 * New-log heads produced while streaming. It is also the lock that guards merging them into
	 * searchResultRecords.
	 */
	protected ArrayList<SearchResultRecord> streamingSearchResultRecords = new ArrayList<SearchResultRecord>();
	/**
	 * Search results still waiting, per log id, for logs that already have a head.
	 * updateStreamingRecords takes one at a time, and a non-empty map keeps doOp on the streaming
	 * path.
	 */
	protected HashMap<String, List<LogSearchResult>> streamingLogSearchResults = new HashMap<String, List<LogSearchResult>>();
	/**
	 * Rough count of heads that may hold cached data. clearResultsMemory compares it with
	 * OPTIMIZE_MEMORY_MAX_LOGS and lowers it after trimming.
	 */
	protected int recordsWithData = 0;
	/**
	 * Backs isCompressedData. While true, createRecord builds reference-only events, as used while
	 * sort fills persisted lists.
	 */
	protected boolean ignoreEventData = false;
	/**
	 * Query template built by the first createRecord or getOriginalData call, then cloned with a
	 * new data reference for each later lookup.
	 */
	protected transient LinearDataQuery reuseDataQuery = null;
	protected boolean percentileDone = false;
	/**
	 * When true, LbmLoader seeks to a non-monitor log's reference even if its data version
	 * changed. goToRef can also switch it on.
	 */
	protected boolean ignoreDataVersionMatch = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ignoreDataVersionMatch",false);
	protected boolean gotoRefIgnoreDataVersionMatch = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.gotoRef.ignoreDataVersionMatch",false);
	/**
	 * Cache for getPerformanceQuery: null means not computed yet, and an empty string means
	 * computed with nothing to report.
	 */
	protected String performanceQuery = null;
	/**
	 * Per-log cursors over data references taken from an external data model. When a log has one,
	 * its records are read by those references instead of by browsing.
	 */
	protected HashMap<String,SearchDataRecordsLogExternalData> logsToExternalData = null;
	/**
	 * clear() turns this off in a configured monitor case, after which initLogsToExternalData no
	 * longer builds external data.
	 */
	protected boolean allowUseExternal = true;
	/**
	 * Per-log batch size for multi-log fetches: -1 not computed yet, 0 disabled, and a positive
	 * value is the number of records fetched and queued at once.
	 */
	protected int multiLogsDataFetch = -1;
	/**
	 * Set in init for requests with a complex query object. It lets refs keep one validate record
	 * per source, which multi-log goToRef checks need.
	 */
	protected boolean needToKeepSourceValidation = false;
	  
	
	@Override
	public String getType() {
		return "records";
	}

	/**
	 * Stops all loading. Fields are copied into locals so another thread clearing them between the
	 * null check and the call cannot matter. The model is fully disposed only for gadget runs, or
	 * for monitor runs with a complex query; other callers can still use it.
	 */
	public void cancel() {
		setCancel(true);
		isStreaming = false;
		ThreadsUtilization currentThreadsUtilization = this.threadsUtilization;
		if (currentThreadsUtilization != null) {
			currentThreadsUtilization.graceCancel();
		}
		Future<?> currStreamingFuture = streamingFuture;
		StreamingLogs currentStreamingLogs = streamingLogs;
		if (currentStreamingLogs != null) {
			currentStreamingLogs.stop();
			if (currStreamingFuture != null) {
				currStreamingFuture.cancel(false);
			}
			streamingSearchResultRecords = new ArrayList<SearchResultRecord>();
		}
		if (this.isExecuteGadget() || (this.isExecuteMonitor() && dataResult.getRequest() != null && 
				dataResult.getRequest().getComplexQuery() != null && dataResult.getRequest().getComplexQuery().isComplexQuery())) {
			fulldispose();
		}
	}
	
	@Override
	public void close() {
		setForward(true);
	}
	
	/**
	 * Drops materialized rows and returns to the start. forceUpdateLbms makes the next
	 * checkForInit reload every log through updateLbms.
	 */
	public void clear() {
		super.clear();
		disposeList(rowsEvents);
		rowsEvents = null;
		currentIndex = 0;
		goStart();
		forceUpdateLbms = true;
		logsWithData = null;
		isStreaming = false;
		// Under the monitor ignore-external-data property, the per-log head map is replaced and
		// external data is disabled for later reloads, so logs are reopened and browsed normally.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.clear.ignoreExternalData", false) && logsToExternalData != null && 
				dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isMonitor()) {
			logIdsToSearchRecordsResults = new HashMap();
			allowUseExternal = false;
		}
		logsToExternalData = null;
	}
	
	@Override
	public boolean isAllowSeperateSingleSource() {	
		return true;
	}

	@Override
	public boolean isSourcesSeperateSupported() {
		return true;
	}
	
	public void dispose() {
		dispose0(false);
	}
	
	/**
	 * Marks the model canceled first, so any loader still running returns early, then disposes
	 * with forceClose so persisted row lists are disposed too.
	 */
	public void fulldispose() {
		setCancel(true);
		dispose0(true);
	}
	
	/**
	 * Shared by dispose and fulldispose. It stops streaming and loaders, clears references to
	 * browsing managers, then releases each log's manager in the way its kind needs.
	 */
	protected void dispose0(boolean forceClose) {
		isStreaming = false;
		ThreadsUtilization currentThreadsUtilization = this.threadsUtilization;
		if (currentThreadsUtilization != null) {
			currentThreadsUtilization.graceCancel();
		}
		Future<?> currStreamingFuture = streamingFuture;
		StreamingLogs currentStreamingLogs = streamingLogs;
		if (currentStreamingLogs != null) {
			currentStreamingLogs.stop();
			if (currStreamingFuture != null) {
				currStreamingFuture.cancel(false);
			}
			streamingSearchResultRecords = new ArrayList<SearchResultRecord>();
		}
		dispose1();
		if (logsToExternalData != null) {
			logsToExternalData = null;
		}
		// The validate record in the current ref may still hold a browsing manager; clearing it
		// stops the ref from holding a manager that is about to be disposed.
		SearchDataRecordsRef ref = this.ref;
		if (ref != null && ref.getValidateEvent() instanceof SearchResultRecord) {
			SearchResultRecord validateEvent = (SearchResultRecord) ref.getValidateEvent();
			if (validateEvent instanceof SearchResultRecord) {
				SearchResultRecord rec = (SearchResultRecord) validateEvent;
				if (rec.getLbm() != null) {
					rec.setLbm(null);
				}
			}			
		}
		setForward(true);
		List<LogBrowsingManager> proxyLbmsToDispose = new ArrayList<LogBrowsingManager>();
		if (searchResultRecords != null && multiRecordSearchResultRecords != null) {
			SearchResultRecord result = null;
			LogBrowsingManager lbm = null;
			int i = 0;
			synchronized (multiRecordSearchResultRecords) {
				multiRecordSearchResultRecords.clear();	
			}
			// Heads are looked up by log id when the map exists, because the array was re-sorted
			// and its positions no longer match logIds.
			for (; i < logIds.length;i++) {
				result = null;			
				if (logIdsToSearchRecordsResults != null) {
					result = (SearchResultRecord) logIdsToSearchRecordsResults.get(logIds[i]);
				} else if (i < searchResultRecords.length) {
					result = searchResultRecords[i];
				}
				if (result != null) {
					lbm = (LogBrowsingManager) result.getLbm();
					if (lbm != null) {
						// Proxy managers are collected and disposed in parallel on disposer
						// threads. Local ones are canceled, then disposed, or handed back to the
						// resources manager when searched logs are kept open. Working logs, or
						// ones the manager refuses to take, are disposed.
						if (lbm instanceof ProxyLogBrowser) {
							proxyLbmsToDispose.add(lbm);
						} else {
							lbm.cancelOperation();
							if (!slrm.KEEP_SEARCHED_LBMS_OPEN) {
								lbm.dispose();
							} else {
								if (logIdsToWorkingLogs != null && logIdsToWorkingLogs.containsKey(lbm.getId())) {
									lbm.dispose();
								} else if (!slrm.releaseSearcher(lbm)) {
									lbm.dispose();
								}
							}
						}
					}
					if (i < searchResultRecords.length) {
						searchResultRecords[i] = null;
					}
				}
			}
			if (proxyLbmsToDispose.size() > 0) {
				ThreadsUtilization disposersThreadsUtilization = createDisposersThreadsUtilization(proxyLbmsToDispose);
				if (disposersThreadsUtilization != null) {
					disposersThreadsUtilization.submit();
				}
			}
			if (logIdsToSearchRecordsResults != null) {
				logIdsToSearchRecordsResults.clear();
			}
			for (int k=0; k < searchResultRecords.length;k++) {
				searchResultRecords[k] = null;
			}
			streamingLogSearchResults.clear();
		}		
		// Only a full dispose releases the row lists, which may be persisted Disposable lists; a
		// plain dispose leaves rowsEvents usable.
		if (forceClose) {
			disposeList(rowsEvents);
			disposeList(preparedRowsEvents);
		}
		preparedRowsEvents = null;
	}
		
	protected void dispose1() {
		
	}
	
	/**
	 * Builds, but does not submit, a thread run with one ProxyLbmDisposer per manager on the
	 * "default" resource type; the caller submits it. With THREAD_COUNT 10 and 2 proxies it asks
	 * for 2 threads.
	 */
	protected ThreadsUtilization createDisposersThreadsUtilization(List<LogBrowsingManager> remoteLbmsToDispose) {
		int numThreads = this.THREAD_COUNT;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		int numberOfLbms = 0;
		ProxyLbmDisposer lbmDisposer = null;
		for (int i=0; i < remoteLbmsToDispose.size();i++) {
			LogBrowsingManager lbm = (LogBrowsingManager) remoteLbmsToDispose.get(i);
			numberOfLbms++;
			lbmDisposer = new ProxyLbmDisposer();
			lbmDisposer.lbm = lbm;
			q.push(lbmDisposer);
		}
		numThreads = Math.min(numThreads,numberOfLbms);
		ThreadsResourceRequest request = new ThreadsResourceRequest("default",numThreads);
		request.setAllocateAllResources(true);
		ThreadsUtilization threadsUtilization = new ThreadsUtilization(request, q);
		return threadsUtilization;
	}

	@Override
	public boolean allowCached() {
		return true;
	}
	
	/**
	 * -1 means the rows are not materialized and the count is unknown.
	 */
	@Override
	public long eventsCount() {
		return rowsEvents == null ? -1 : rowsEvents.size();
	}
	
	/**
	 * Falls back to the number of events the index matched when no rows list exists. sort,
	 * percentile and createEventsList use this estimate.
	 */
	protected long eventsCount0() {
		long result = eventsCount();
		if (result == -1 && dataResult != null && dataResult.getIndexResults() != null) {
			result = dataResult.getIndexResults().getNumberOfEventsMatched();
		}
		return result;
	}
	
	/**
	 * In materialized mode it returns the live ref stamped with currentIndex. Otherwise it swaps
	 * in a clone whose validate record is also cloned with its browsing manager cleared, so the
	 * returned ref carries no manager. A failed clone is ignored and the old ref stays, and null
	 * is returned when no ref exists.
	 */
	public SearchDataModelRef getRef() {
		if (rowsEvents != null) {
			if (ref == null) {
				ref = new SearchDataRecordsRef();
			}
			ref.setIndex(currentIndex);
		} else if (ref instanceof SearchDataRecordsRef) {
			try {
				SearchDataRecordsRef recordsRef = (SearchDataRecordsRef) this.ref;
				recordsRef = (SearchDataRecordsRef) recordsRef.clone();
				Serializable validateEvent = recordsRef.getValidateEvent();
				if (validateEvent instanceof SearchResultRecord) {
					SearchResultRecord rec = (SearchResultRecord) validateEvent;
					rec = (SearchResultRecord) rec.clone();
					rec.setLbm(null);
					recordsRef.setValidateEvent(rec);
					addSourceValidateEvent(recordsRef, rec);
				}
				this.ref = recordsRef;
			} catch (Exception e) {}
		}
		return ref;
	}
	
	public SearchDataModelRef getLastRef() {
		return lastRef;
	}
	
	/**
	 * For each log, the end reference comes from the limit ref, then lastRefsMap, then the
	 * external data's last reference. As a last resort the data source is moved to its end, the
	 * reference is read and the old position is restored. When the end reference is null, the
	 * current one is used.
	 */
	public void updateLastRef() {
		checkForInit();
		lastRef = new SearchDataRecordsRef();
		lastRef.setForward(true);
		int i = 0;
		if (logIds != null && this.getLimitRef() != null) {
			SearchDataRecordsRef limitRef = (SearchDataRecordsRef) this.getLimitRef();
			for (i=0;i < logIds.length;i++) {
				DataReference ref = limitRef.getRef(logIds[i]);
				if (ref != null) {
					lastRef.setRef(logIds[i], ref);
				}
			}
		}
		if(searchResultRecords != null && searchResultRecords.length > 0) {
			LogBrowsingManager lbm = null;
			for (i=0;i < searchResultRecords.length;i++) {
				if (searchResultRecords[i] != null) {
					DataReference endRef = (lastRefsMap == null ? null : lastRefsMap.get(searchResultRecords[i].getLogId()));
					if (endRef == null) {
						SearchDataRecordsLogExternalData externalData = this.getExternalData(searchResultRecords[i].getLogId());
						if (externalData != null) {
							endRef = externalData.getLastRef();
						}
					}
					if (endRef == null) {					
						lbm = searchResultRecords[i].getLbm();
						if (lbm != null) {
							try {
								LinearDataSource ds = lbm.getLinearDataBuilder().getLinearDataSource();
								if (ds != null && !ds.dsEmpty()) {
									DataReference ref = ds.getRef();
									ds.goEnd();
									endRef = ds.getRef();
									ds.goToByRef(ref);
									if (endRef == null) {
										endRef = ref;
									}
									if (endRef != null) {
										lastRef.setRef(lbm.getId(), endRef);
									}
								}
							} catch (Exception e) {
								log.error("Failed to update last ref for log "  + lbm.getId(), e);
							}
						}
					} else {
						lastRef.setRef(searchResultRecords[i].getLogId(), endRef);
					}
				}
			}
		}
	}
	
	/**
	 * Setting currentIndex to the list size lets prev in materialized mode read backward from the
	 * last row. needToUpdateLbms makes the next doOp reload heads from the end.
	 */
	public void goEnd() {
		setForward(false);
		needToUpdateLbms = true;
		ref = null;
		currentIndex = rowsEvents == null ? 0 : rowsEvents.size();
	}
	
	/**
	 * The limit ref, if any, becomes the position, so reloads begin at the configured start
	 * instead of the first record.
	 */
	public void goStart() {
		setForward(true);
		needToUpdateLbms = true;
		ref = (SearchDataRecordsRef) this.getLimitRef();
		currentIndex = 0;
	}

	@Override
	public boolean goToRef(SearchDataModelRef ref) {
		needToUpdateLbms = true;
		this.ref = (SearchDataRecordsRef) ref;
		currentIndex = this.ref.getIndex();
		boolean result = true;
		if (rowsEvents == null) {
			// Execute mode 4 counts as monitor here, and the monitor branches below also check
			// mode 4.
			boolean isMonitor = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getExecuteMode() == 4;
			SearchDataRecordsRef recRef = (SearchDataRecordsRef) ref;
			if (recRef.isForward() && isFastForward()) {
				if (!isMonitor) {
					HashMap<String,DataReference> sourcesRef = recRef.getSourcesRefs();
					if (sourcesRef != null) {
						Iterator<Entry<String, DataReference>> it = sourcesRef.entrySet().iterator();
						LogsManager logsManager = LogsManager.getInstance();
						while (it.hasNext()) {
							Entry<String, DataReference> entry = it.next();
							String logId = entry.getKey();
							LogInfo logInfo =  logsManager.getLogInfo(logId);
							if (logInfo != null) {
								DataReference dr = entry.getValue();
								boolean versionMatch = dr.dataVersionMatch(logInfo);
								// A version change is accepted as a match when the index results
								// say the log was not reindexed. ignoreDataVersionMatch is also
								// switched on, so later loads seek to the reference anyway.
								if (!versionMatch && dataResult != null && dataResult.getIndexResults() != null && 
										gotoRefIgnoreDataVersionMatch && !dataResult.getIndexResults().isLogReindex(logId)) {
									logPerfomance("Version not match but not reindex, return to match", -1);
									log.error("Version not match but not reindex, return to match: " + this.getPerformanceQuery());
									versionMatch = true;
									ignoreDataVersionMatch = true;
								}
								// A version mismatch, or a log flagged for data verification,
								// means the saved reference cannot be trusted, and the caller is
								// told to start again.
								if (!versionMatch || logInfo.isNeedToVerifyData()) {
									if (this.PRINT_PERFORMANCE) {
										logPerfomance("Versions mismatch - logInfo data version: " + logInfo.getDataVersion() + ", dr : " + dr , -1);
										logPerfomance("Need to verify: " + logInfo.isNeedToVerifyData(), -1);
									}
									return false;
								}
							}
						}
					}
				}
				if (isMonitor) {
					boolean monitorSearchDebugGoToRef = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debugGoToRef",false);
					if (monitorSearchDebugGoToRef) {
						String logIdsStr = "";
						if (logIds != null) {
							for (int i=0; i < logIds.length; i++) {
								if (i > 0) {
									logIdsStr = logIdsStr + ", ";
								}
								logIdsStr = logIdsStr + logIds[i];
							}
						}
						this.log.error("goToRef: sourcesRefs=" + recRef.getSourcesRefs() + ", logIds=" + logIdsStr);
					}
					// With this monitor property on, verification is skipped and the ref is
					// accepted as is.
					boolean ignoreRefVerification = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.ignoreRefVerification", false);
					if (ignoreRefVerification) {
						return true;
					}
				}
				boolean goToStart = true;
				if (recRef.getValidateEvent() != null) {		
					// The view's event transformer is removed while the verification reads run and
					// put back in finally, so the view keeps it even if a read throws.
					SearchDataEventTransformer transformer = null;
					if (viewInfo != null && viewInfo.eventTransformer != null) {
						transformer = viewInfo.eventTransformer;
						viewInfo.eventTransformer = null;
					}
					try {
						delegateDataModel = null;
						SearchResultRecord rec = (SearchResultRecord) recRef.getValidateEvent();
						Map<String, Serializable> sourcesToValidateEvents = recRef.getSourcesToValidateEvents();
						if (sourcesToValidateEvents != null) {
							sourcesToValidateEvents = new HashMap<String, Serializable>(sourcesToValidateEvents);
						}
						// transformRef stores this marker log id in global-cache refs, so such a
						// ref counts as verified without comparing records.
						result = rec.getLogId() != null && rec.getLogId().equals("GlobalCacheRef");
						SearchDataModelRecordEvent event = (SearchDataModelRecordEvent) nextEvent();										
						// A multi-record event matches when its time equals the validate record's
						// date, or when any of its contained records has exactly the same field
						// values.
						if (!result && event instanceof SearchDataModelMultiRecordEvent && rec.getRecord() != null) {
							if (event.getTime() == rec.getRecord().getRecordDate()) {
								result = true;
							} else {
								SearchDataModelMultiRecordEvent multiEvent = (SearchDataModelMultiRecordEvent) event;
								List<SearchDataModelRecordEvent> events  = multiEvent.getEvents();
								if (events != null) {
									for (int i=0; i < events.size(); i++) {
										SearchDataModelRecordEvent evt = events.get(i);
										SearchResultRecord evtRec = evt.getRecResult();
										if (Arrays.equals(evtRec.getRecord().getAllFields(), rec.getRecord().getAllFields())) {
											result = true;
										}
									}
								}
							}
						}
						if (!result && event != null && event.getRecResult() != null && event.getRecResult().getRecord() != null && 
								rec.getRecord() != null) {
							SearchResultRecord eventRec = event.getRecResult();
							if (Arrays.equals(eventRec.getRecord().getAllFields(), rec.getRecord().getAllFields())) {
								result = true;
							}
							// With several logs the next event may come from a different log than
							// the validate record. If the per-source check also fails but that
							// event is no newer than the validate record, goToStart stays false so
							// the rescan continues from here instead of restarting. Example:
							// validate at 10:00, event at 09:59, no rewind.
							if (!result && logIds != null && logIds.length > 1) {
								result = checkLogRefWithSourceValidation(recRef, rec, sourcesToValidateEvents, event);
								if (!result) {
									Date verifyTime = rec.getRecordDate();
									Date recTime = eventRec.getRecordDate();
									if (verifyTime != null && recTime != null && recTime.getTime() <= verifyTime.getTime()){
										goToStart = false;
									}
								}
							}
						}
						if (!result) {
							boolean isGlobalCache = this.getDataResult() != null && this.getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
							if (PRINT_PERFORMANCE) {
								zalmerio.eye.data.Record eventRecord = event != null && event.getRecResult() != null ? event.getRecResult().getRecord() : null;
								DataReference eventRef = event != null && event.getRecResult() != null ? event.getRecResult().getDataReference() : null;
								String logId = logIds != null && logIds.length == 1 ? logIds[0] : "NA";
								logPerfomance("event record of log " + logId + ": " + eventRecord, -1);
								logPerfomance("event data reference: " + eventRef, -1);
								logPerfomance("ref record: " + rec.getRecord(), -1);
								logPerfomance("ref record data reference: " + rec.getDataReference(), -1);
								if (dataResult != null && dataResult.getRequest() != null && (dataResult.getRequest().getStartTime() > 0 || dataResult.getRequest().getEndTime() > 0)) {
									Date startDate = verifyStartTime == null ? new Date((dataResult.getRequest().getLiveStartTime() > 0) ? dataResult.getRequest().getLiveStartTime() : dataResult.getRequest().getStartTime()) : verifyStartTime;
									Date endDate = (dataResult.getRequest().getEndTime() > 0) ? new Date(dataResult.getRequest().getEndTime()) : null;
									logPerfomance("request dates: " + startDate + " - " + endDate, -1);
								}
							}
							// The rescan reads forward until a record with identical fields
							// appears, or until a record newer than the validate date shows the
							// target is gone. In mode 4 the second case also counts as success.
							if (goToStart) {
								goStart();
							}
							if (rec.getRecordDate() != null) {
								verifyStartTime = rec.getRecordDate();
								event = (SearchDataModelRecordEvent) nextEvent();
								while (event != null && event.getRecResult() != null && event.getRecResult().getRecord() != null && rec.getRecord() != null) {
									SearchResultRecord eventRec = event.getRecResult();
									if (Arrays.equals(eventRec.getRecord().getAllFields(), rec.getRecord().getAllFields())) {
										result = true;
										break;
									} else if (eventRec.getRecordDate() != null && verifyStartTime.compareTo(eventRec.getRecordDate()) < 0) {
										if (dataResult != null && dataResult.getRequest() != null && 
											dataResult.getRequest().getExecuteMode() == 4) {
											boolean monitorSearchDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debug",false);
											if (monitorSearchDebug) {
												this.log.error("rec not found: " + rec.getRecord() + ", and a newer record was found: " + eventRec.getRecord());
											}
											result = true;
										}	
										break;
									}
									event = (SearchDataModelRecordEvent) nextEvent();
								}
							}
							verifyStartTime = null;
							// When still not found, a mode 4 monitor with a dated record keeps the
							// ref it was given, so polling resumes from the old position. Other
							// cases restart from the beginning.
							if (!result) {
								if (dataResult != null && dataResult.getRequest() != null && 
										dataResult.getRequest().getExecuteMode() == 4) {
									if (rec.getRecordDate() != null) {
										boolean monitorSearchDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debug",false);
										if (monitorSearchDebug) {
											String logIdsStr = "";
											if (logIds != null) {
												for (int i=0; i < logIds.length; i++) {
													if (i > 0) {
														logIdsStr = logIdsStr + ", ";
													}
													logIdsStr = logIdsStr + logIds[i];
												}
											}
											this.log.error("rec not found in logs " + logIdsStr + ", keep prev ref: " + rec.getRecord());
										}
										this.ref = (SearchDataRecordsRef) ref;
										currentIndex = this.ref.getIndex();
									} else {
										boolean monitorSearchDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debug",false);
										if (monitorSearchDebug) {
											String logIdsStr = "";
											if (logIds != null) {
												for (int i=0; i < logIds.length; i++) {
													if (i > 0) {
														logIdsStr = logIdsStr + ", ";
													}
													logIdsStr = logIdsStr + logIds[i];
												}
											}
											this.log.error("rec without date not found in logs " + logIdsStr + ", go to start: " + rec.getRecord());
										}
										goStart();
									}
								} else {
									goStart();
								}
							}
						}
					} finally {
						if (transformer != null) {
							viewInfo.eventTransformer = transformer;
						}
					}
				}
			}
		}
        return result;
	}
	
	/**
	 * Used by goToRef for multi-log global-cache refs. Events whose data references equal their
	 * source's saved validate record were already delivered, so they are skipped, returning true
	 * if the walk reaches the main log. The stopping event is restored as its log's head. Other
	 * heads still at their saved record are advanced one record and the array is re-sorted.
	 * Otherwise the result is true only when the event is no newer than its source's validate
	 * time.
	 */
	protected boolean checkLogRefWithSourceValidation(SearchDataRecordsRef recRef, SearchResultRecord mainValidateRecord, Map<String, Serializable> sourcesToValidateEvents, SearchDataModelRecordEvent event) {
		boolean result = false;
		if (MULTI_LOGS_GOTO_REF_VALIDATION && !isStreaming && needToKeepSourceValidation &&
				 searchResultRecords != null && mainValidateRecord.getLogId() != null && 
				 dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isGlobalCache() && 
				 event.getRecResult() != null && !mainValidateRecord.getLogId().equals(event.getRecResult().getLogId())) {
			SearchResultRecord recEvent;
			String eventLogId = event.getRecResult().getLogId();
			if (sourcesToValidateEvents != null) {
				boolean changed = false;
				while (event != null) {
					if (isSimiliarLogRefWithSourceValidation(sourcesToValidateEvents, event)) {
						if (mainValidateRecord.getLogId().equals(eventLogId)) {
							return true;
						} else {
							event = (SearchDataModelRecordEvent) nextEvent();
							if (event != null) {
								eventLogId = event.getRecResult().getLogId();
							}
						}
					} else {
						break;
					}
				}
				if (event != null) {
					// The event that stopped the walk becomes its log's head again so it will be
					// emitted. For a prepared record, the head's current record is first queued
					// back with addRecord.
					recEvent = (SearchResultRecord) logIdsToSearchRecordsResults.get(event.getRecResult().getLogId());
					if (recEvent != null) {
						if (recEvent.getRecord() != null && recEvent instanceof PreparedSearchResultRecord) {
							PreparedSearchResultRecord preparedRec = (PreparedSearchResultRecord) recEvent;
							preparedRec.addRecord(recEvent.getRecord());
						}
						updateSearchRecrodWithRecord(recEvent, event.getRecResult().getRecord());
					}					
				} else {
					return true;
				}
				// A head whose data reference equals its source's validate record points at a
				// record already delivered, so it moves one record on: from its prepared queue, or
				// from a single-record fetch. A log with nothing left has its record cleared.
				for (SearchResultRecord searchResultRecord : searchResultRecords) {
					if (searchResultRecord != null && searchResultRecord.getLogId() != null && searchResultRecord.getRecord() != null && 
							!eventLogId.equals(searchResultRecord.getLogId()) && searchResultRecord.getRecord() != null) {
						Serializable serializable = sourcesToValidateEvents.get(searchResultRecord.getLogId());
						if (serializable instanceof SearchResultRecord) {
							recEvent = (SearchResultRecord) serializable;
							if (recEvent.getDataReference() != null && searchResultRecord.getDataReference() != null &&
									recEvent.getDataReference().equals(searchResultRecord.getDataReference())) {								
								zalmerio.eye.data.Record nextSearchRecrod = getNextSearchRecrod(searchResultRecord);
								changed = true;
								if (nextSearchRecrod != null) {
									updateSearchRecrodWithRecord(searchResultRecord, nextSearchRecrod);
								} else {
									LogBrowsingManager currLbm = searchResultRecord == null ? null : searchResultRecord.getLbm();
									RecordsMaskTableModel model = getResultsFromLog(searchResultRecord, 1);
									if (!isCancel() && searchResultRecord != null) {
										if (model != null && model.getRowCount() > 0) {
											List records = model.getRecords();									
											zalmerio.eye.data.Record record = null;
											PreparedSearchResultRecord preparedRecord = null;											
											if (searchResultRecord instanceof PreparedSearchResultRecord) {
												preparedRecord = ((PreparedSearchResultRecord) searchResultRecord);
												preparedRecord.addRecords(records);
												record = getNextSearchRecrod(searchResultRecord);
												if (record != null) {
													updateSearchRecrodWithRecord(searchResultRecord, record);
												} else {
													searchResultRecord.clearRecord();
												}
												
											}
				  						} else {
											searchResultRecord.clearRecord();
										}
									}
								}
							}
						}
					}
				}
				// The array is only re-sorted when some head actually moved, which keeps index 0
				// the earliest remaining record.
				if (changed && logIds.length > 1) {
					Arrays.sort(searchResultRecords, recordsComparator);
					clearResultsMemory(searchResultRecords);
					result = true;
				}
			}
			if (!result && sourcesToValidateEvents != null) {
				Serializable serializable = sourcesToValidateEvents.get(event.getRecResult().getLogId());
				if (serializable instanceof SearchResultRecord) {
					recEvent = (SearchResultRecord) serializable;
					Date verifyTime = recEvent.getRecordDate();
					Date recTime = event.getRecResult().getRecordDate();
					if (verifyTime != null && recTime != null && recTime.getTime() <= verifyTime.getTime()){
						result = true;
					}
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Matches when the event's log has a stored validate record with an equal data reference.
	 */
	protected boolean isSimiliarLogRefWithSourceValidation(Map<String, Serializable> sourcesToValidateEvents, SearchDataModelRecordEvent event) {
		SearchResultRecord recEvent;
		SearchResultRecord recResult = event.getRecResult();
		if (recResult != null) {
			recEvent = (SearchResultRecord) sourcesToValidateEvents.get(recResult.getLogId());
			if (recEvent != null && recEvent.getDataReference() != null && recResult.getDataReference() != null &&
					recEvent.getDataReference().equals(recResult.getDataReference())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds, once, a text naming the data result, the cache flags and the complex query string,
	 * for performance audit lines. If nothing can be built on the first call, including when no
	 * data result exists yet, the empty-string cache makes every later call return null.
	 */
	protected String getPerformanceQuery() {
		if (this.performanceQuery == null && this.getDataResult() != null &&
				getDataResult().getRequest() != null) {
			SearchDataRequest req = this.getDataResult().getRequest();
			if (req.getComplexQuery() != null) {
				String query = req.getComplexQuery().getQueryString();
				if (query != null && query.length() > 0) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("dataResultObj=").append(getDataResult());
					buffer.append(", isGlobalCache=").append(req.isGlobalCache());
					buffer.append(", isExternalModel=").append((req.getExternalDataModel() != null));
					buffer.append(", isUsingPreviousModel=").append((req.getCacheRep() != null ? 
							req.getCacheRep().getSearchResultDataModel() != null || req.getCacheRep().getOutputResultDataModel() != null : false));
					buffer.append(", query=").append(query);	
					this.performanceQuery = buffer.toString();
				}
			}
		}		
		if (this.performanceQuery != null) {
			if (this.performanceQuery.length() > 0) {
				return this.performanceQuery;
			} else {
				return null;
			}
		} else {
			this.performanceQuery = "";
			return null;
		}
	}
	
	/**
	 * Writes an audit event only when getPerformanceQuery returns text. Callers pass -1 as the
	 * time when none was measured.
	 */
	protected void logPerfomance(String message, long time) {
		String info = this.getPerformanceQuery();
		if (info != null) {
			AuditManager.getInstance().write(new LogSystemAuditEvent(10,SystemUserConext.getSystemUserContext(),"VIEW","Complex Search","SEARCH_ENGINE",message + " in " + time +" ms with info " + info));
		}
	}
	
	/**
	 * Direction is set before checkForInit, because a first init reads each log's first or last
	 * record according to forward.
	 */
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		setForward(true);
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		doOp(request,result);
		transformResult(result);
		return result;
	}

	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		setForward(false);
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		doOp(request,result);
		transformResult(result);
		return result;
	}
	
	/**
	 * Returns a copy of the single head without moving the position. For zero or several logs the
	 * response carries no events.
	 */
	public SearchDataModelOperationResponse empty(SearchDataModelOperationRequest request) {
		setForward(true);
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		empty(request,result);
		return result;
	}
	
	public void empty(SearchDataModelOperationRequest request,SearchDataModelOperationResponse result) {
		if (searchResultRecords != null && searchResultRecords.length == 1) {
			SearchResultRecord recResult = (SearchResultRecord) searchResultRecords[0].clone();
			SearchDataModelRecordEvent event = new SearchDataModelRecordEvent();
			event.setMeta(getMetaData());
			event.setRecResult(recResult);
			result.setDataEvents(new SearchDataModelRecordEvent[] {event});
		}
	}
	
	/**
	 * Records the emitted record as the log's position and as the validate record. When ref is
	 * still the limit ref object, it is full-cloned first so writes do not change the limit.
	 */
	protected void updateRef(SearchResultRecord record, boolean forward) {
		if (ref == null) {
			ref = new SearchDataRecordsRef();
		} else if (ref == limitRef) {
			try {
				ref = ((SearchDataRecordsRef) limitRef).fullClone();
			} catch (CloneNotSupportedException e) {
			}
		}
		ref.setRef(record.getLogId(), record.getDataReference());
		ref.setForward(forward);
		ref.setValidateEvent(record);
		addSourceValidateEvent(ref, record);
	}
	
	/**
	 * Per-source validate records are kept only for multi-log, non-streaming models that need
	 * them. In all other cases the map is cleared so the ref stays small.
	 */
	protected void addSourceValidateEvent(SearchDataRecordsRef ref, SearchResultRecord record) {
		if (logIds != null && logIds.length > 1 && MULTI_LOGS_GOTO_REF_VALIDATION && !isStreaming && needToKeepSourceValidation) {
			ref.addSourceValidateEvent(record.getLogId(), record);
		} else {
			ref.setSourcesToValidateEvents(null);
		}
	}
	
	/**
	 * For global cache refs, the validate record is replaced by an empty record with the marker
	 * log id, which goToRef treats as already verified.
	 */
	public SearchDataModelRef transformRef(SearchDataModelRef ref, boolean isGlobalCache) {
		if (isGlobalCache && ref instanceof SearchDataRecordsRef) {
			SearchDataRecordsRef recordsRef = (SearchDataRecordsRef) ref;
			SearchResultRecord emptyRec = new SearchResultRecord();
			emptyRec.setLogId("GlobalCacheRef");
			recordsRef.setValidateEvent(emptyRec);
			recordsRef.setSourcesToValidateEvents(null);
		}
		return ref;
	}
	
	/**
	 * Clears the cached data of the record's store data source, unwrapping a MultiLogDataSource
	 * first. Other data source kinds are left alone.
	 */
	protected void clearLbmMemory(SearchResultRecord result) {
		if (result != null) {
			LogBrowsingManager lbm = result.getLbm();
			if (lbm != null) {
				LinearDataBuilder builder = lbm.getLinearDataBuilder();
				if (builder != null) {
					LinearDataSource lds = builder.getLinearDataSource();
					if (lds instanceof MultiLogDataSource) {
						lds = ((MultiLogDataSource)lds).getStoreDataSource();
					}
					if (lds instanceof StoreDataSource) {
						((StoreDataSource) lds).clear();
					}
				}
			}
		}
	}
	
	/**
	 * Runs only when both the number of heads and recordsWithData exceed the threshold. Example:
	 * threshold 500, 800 heads and 600 with data clears heads 250 to 799 and sets the counter to
	 * 250. Callers sort first, so the cleared heads are the ones read last.
	 */
	protected void clearResultsMemory(SearchResultRecord [] results) {
		if (OPTIMIZE_MEMORY_MAX_LOGS > 0 && results != null && results.length > OPTIMIZE_MEMORY_MAX_LOGS && (recordsWithData > OPTIMIZE_MEMORY_MAX_LOGS)) {
			SearchResultRecord searchResultRecord = null;
			for (int i=OPTIMIZE_MEMORY_MAX_LOGS / 2;i < results.length;i++) {
				searchResultRecord = results[i];
				if (searchResultRecord != null) {
					clearLbmMemory(searchResultRecord);
				}
			}
			recordsWithData = OPTIMIZE_MEMORY_MAX_LOGS / 2;
		}
	}
	
	/**
	 * Computed once per model. Example with the defaults of 1000 total and 100 per log: 25 logs
	 * give 40, 5 logs give 200 capped to 100, and 2000 logs give 0 raised to 1. It stays 0 for a
	 * single log or when the mode's property is off.
	 */
	protected void updateMultiLogsDataFetch(boolean forward) {
		if (multiLogsDataFetch >= 0) {
			return;
		}
		multiLogsDataFetch = 0;
		if (logIds != null && logIds.length > 1) {
			boolean enabled = false;
			if (isFastForward()) {
				enabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.multiLogsDataFetch.fastForward.enabled", true);
			} else if (forward) {
				enabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.multiLogsDataFetch.forward.enabled", false);
			}
			if (enabled) {
				int totalEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.multiLogsDataFetch.totalEvents", 1000);
				int maxEventsPerLog = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.multiLogsDataFetch.maxEventsPerLog", 100);
				if (totalEvents > 0) {
					multiLogsDataFetch = totalEvents / logIds.length;
					if (multiLogsDataFetch < 1) {
						multiLogsDataFetch = 1;
					} else if (multiLogsDataFetch > maxEventsPerLog) {
						multiLogsDataFetch = maxEventsPerLog;
					}
				}
			}
		}
	}
	
	protected void doOp(SearchDataModelOperationRequest request,SearchDataModelOperationResponse result) {
		// In materialized mode, forward reads upward from currentIndex. Backward pre-decrements,
		// so events come out newest first, and the final increment leaves currentIndex on the
		// lowest row read. Example: from 10 with 3 requested it reads 9, 8 and 7 and ends at 7.
		if (rowsEvents != null) {
			ArrayList list = new ArrayList();
			int numOfEvents = request.getNumberOfEvents();
			if (forward) {
				while (currentIndex < rowsEvents.size() && list.size() < numOfEvents) {
					list.add(rowsEvents.get((int)currentIndex));
					currentIndex++;
				}
			} else {
				while ((--currentIndex) >= 0 && list.size() < numOfEvents) {
					list.add(rowsEvents.get((int)currentIndex));
				}
				currentIndex++;
			}
			result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
			return;			
		}
		
		boolean updateResult = false;
		// While streaming, heads are refreshed and new logs merged. A request for new streaming
		// records only returns nothing when no log was added and no results are waiting.
		if (isStreaming || !streamingLogSearchResults.isEmpty()) {
			updateResult = updateStreamingRecords();
			if (!updateResult && request.isNewStreamingOnly() && streamingLogSearchResults.isEmpty()) {
				return;
			}
		} else {
			if (needToUpdateLbms) {
				updateLbms();
			}
		}
		if (logIds == null || logIds.length == 0) {
			return;
		}
		SearchResultRecord [] currSearchResultRecords = searchResultRecords;
		// Heads appended by streaming are unsorted, so the array is re-sorted under the same lock
		// that updateStreamingRecords uses to replace it.
		if (logsResultsChanged) {
			synchronized (streamingSearchResultRecords) {
				if (searchResultRecords.length > 1) {
					Arrays.sort(searchResultRecords, recordsComparator);
				}
				currSearchResultRecords = searchResultRecords;
				logsResultsChanged = false;
				clearResultsMemory(currSearchResultRecords);
			}
		}
		if (currSearchResultRecords == null) {
			return;
		}
		int count = 0;
		int maxRecs = request.getNumberOfEvents();
		PreparedSearchResultRecord preparedRecord = null;
		RecordsMaskTableModel model = null;
		SearchResultRecord recResult = null;
		zalmerio.eye.data.Record record = null;
		boolean keepNext = false;
		// A single log fetches up to 100 records per call. Several logs fetch one record per
		// refill, or a batch when multiLogsDataFetch is set, in which case keepNext is true and
		// the spare records are queued in the prepared head.
		int recodsToFetch = 1;
		updateMultiLogsDataFetch(forward);
		if (logIds.length == 1) {
			recodsToFetch = Math.min(maxRecs, 100);
		} else if (multiLogsDataFetch > 0) {
			recodsToFetch = Math.min(maxRecs, multiLogsDataFetch);
			keepNext = recodsToFetch > 1;
		}
		ArrayList list = new ArrayList();
		// Each pass emits the earliest head. The loop ends when the sorted head has no record,
		// when maxRecs events were counted (-1 means no limit), or on cancel.
		while (currSearchResultRecords[0] != null && 
				currSearchResultRecords[0].getRecord() != null && 
				(count++ < maxRecs || maxRecs == -1) && !isCancel()) {
			// Extra records for this head are taken before the head is cloned and refilled,
			// because the map is keyed by the head record itself.
			ArrayList multiRecResults = getMultiRecordSearchResultRecords(currSearchResultRecords[0]);
			recResult = (SearchResultRecord)currSearchResultRecords[0].clone();
			SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(recResult);
			boolean passTop = false;
			// A head at or past its log's top reference is cleared and not emitted, so that log
			// stops supplying records.
			if (topRef != null) {
				DataReference logTopRef = topRef.getRef(recResult.getLogId());
				if (logTopRef instanceof StoreFileDataReference && recResult.getDataReference() instanceof StoreFileDataReference) {
					int compare = dataStoreComparator.compare(recResult.getDataReference(), logTopRef);
					if (compare >= 0) {
						passTop = true;
						currSearchResultRecords[0].clearRecord();
					}
				}
			}
			if (!passTop) {				
				list.add(event);
				event.setMeta(getMetaData());
				updateExt(event);
				updateRef(recResult, forward);
				if (multiRecResults != null && multiRecResults.size() > 0) {
					for (int i=0; i < multiRecResults.size();i++) {
						recResult = (SearchResultRecord) multiRecResults.get(i);
						event = new SearchDataModelRecordEvent(recResult);
						list.add(event);
						event.setMeta(getMetaData());						
						updateExt(event);
					}
				}
				// After the first event, a single log refills with at most 25 records, never fewer
				// than 1. Example: maxRecs 100 and count 1 gives 25.
				if (logIds.length == 1) {
					recodsToFetch = Math.min((int)(maxRecs-count), 25);
					if (recodsToFetch <= 0) {
						recodsToFetch = 1;
					}
				}
				record = null;
				// A queued prepared record is used before the log is read again.
				if (keepNext) {
					record = getNextSearchRecrod(currSearchResultRecords[0]);
				}
				if (record != null) {
					passTop = !updateSearchRecrodWithRecord(currSearchResultRecords[0], record);
				} else {
					// The manager is registered as working for the fetch and removed in finally,
					// even if the fetch throws.
					LogBrowsingManager currLbm = currSearchResultRecords[0] == null ? null : currSearchResultRecords[0].getLbm();
					try {
						if (currLbm != null) {
							updateWorkingLbm(currLbm);
						}
						model = getResultsFromLog(currSearchResultRecords[0], recodsToFetch);
						if (!isCancel() && currSearchResultRecords[0] != null) {
							if (model != null && model.getRowCount() > 0) {
								List records = model.getRecords();
								// Each fetched record in turn becomes the head, and every record
								// but the last is emitted at once. The last stays as the head for
								// the next pass, unless fewer than requested came back: then all
								// are emitted and the head is cleared because the log is
								// exhausted. Example: 25 of 25 emits 24 and keeps 1; 10 of 25
								// emits 10.
								if (!keepNext || !(currSearchResultRecords[0] instanceof PreparedSearchResultRecord)) {
									if (!forward && records.size() > 1) {
										// Backward fetches are reversed, so records are handled in
										// the order they are emitted.
										Collections.reverse(records);
									}
									for (int i=0; i<model.getRowCount(); i++) {
										record = (zalmerio.eye.data.Record) records.get(i);
										passTop = !updateSearchRecrodWithRecord(currSearchResultRecords[0], record);
										if (passTop) {
											break;
										} else {
											if (i < model.getRowCount() - 1 || model.getRowCount() < recodsToFetch) {
												int dateColumnIndex = currSearchResultRecords[0].getDateColumnIndex();
												recResult = (SearchResultRecord) currSearchResultRecords[0].clone();
												recResult.setDateColumnIndex(dateColumnIndex);
												event = new SearchDataModelRecordEvent(recResult);
												list.add(event);
												event.setMeta(getMetaData());						
												updateExt(event);
												count++;
												updateRef(recResult, forward);
											}
										}
									}
									if (model.getRowCount() < recodsToFetch) {
										currSearchResultRecords[0].clearRecord();
									}
								} else {
									// A batch for a multi-log prepared head is queued whole, and
									// its first record becomes the head. Later passes take records
									// from the queue before reading the log.
									preparedRecord = ((PreparedSearchResultRecord) currSearchResultRecords[0]);
									if (!forward && records.size() > 1) {
										Collections.reverse(records);
									}
									preparedRecord.addRecords(records);
									record = getNextSearchRecrod(currSearchResultRecords[0]);
									if (record != null) {
										passTop = updateSearchRecrodWithRecord(currSearchResultRecords[0], record);
									} else {
										currSearchResultRecords[0].clearRecord();
									}
								}
							} else {
								currSearchResultRecords[0].clearRecord();
							}
						}
					} finally {
						if (currLbm != null) {
							removeWorkingLbm(currLbm);
						}
					}
				}
				recordsWithData++;
			}
			// Re-sorting after every refill keeps index 0 the next record across all logs, then
			// cached data beyond the threshold is trimmed.
			if (logIds.length > 1) {
				Arrays.sort(currSearchResultRecords, recordsComparator);
				clearResultsMemory(currSearchResultRecords);
			}
			// The model's start and end times grow to include every head's date seen while paging.
			if (currSearchResultRecords[0] != null && currSearchResultRecords[0].getRecordDate() != null) {
				long recordTime = currSearchResultRecords[0].getRecordDate().getTime();
				if (recordTime != -1 && (startTime == -1 || startTime > recordTime)) {
					setStartTime(recordTime);
				}
				if (recordTime != -1 && (endTime == -1 || endTime < recordTime)) {
					setEndTime(recordTime);
				}
			}
		}
		result.setDataEvents((SearchDataModelRecordEvent[]) list.toArray(new SearchDataModelRecordEvent[list.size()]));
	}
	
	/**
	 * The date comes from the record's own date, or from the mask's date column when that is -1,
	 * and is cleared if neither gives a Date. The record must be a LogRecord. It returns false,
	 * and clears record and date, when the reference is at or past topRef.
	 */
	protected boolean updateSearchRecrodWithRecord(SearchResultRecord currSearchResultRecord, zalmerio.eye.data.Record record) {
		boolean result = true;
		currSearchResultRecord.setRecord(record);
		LogBrowsingManager lbm = currSearchResultRecord.getLbm();
		int dateColumnIndex = currSearchResultRecord.getDateColumnIndex();
		if (lbm != null) {
			RecordMask mask = lbm.getRecordMask();
			if (mask != null) {
				dateColumnIndex = mask.getDateColumnIndex(record);
			}
		}
		long recordDate = record.getRecordDate();
		Object obj = recordDate != -1 ? new Date(recordDate) : record.getFieldAt(dateColumnIndex);
		if (obj != null && obj instanceof Date) {
			currSearchResultRecord.setRecordDate((Date)obj);
		} else {
			currSearchResultRecord.setRecordDate(null);
		}
		currSearchResultRecord.setDataReference(((LogRecord)record).getDataReference());
		if (topRef != null) {
			DataReference logTopRef = topRef.getRef(currSearchResultRecord.getLogId());
			if (logTopRef instanceof StoreFileDataReference && currSearchResultRecord.getDataReference() instanceof StoreFileDataReference) {
				int compare = dataStoreComparator.compare(currSearchResultRecord.getDataReference(), logTopRef);
				if (compare >= 0) {
					currSearchResultRecord.setRecord(null);
					currSearchResultRecord.setRecordDate(null);
					result = false;
				}
			}
		}
		currSearchResultRecord.setDateColumnIndex(dateColumnIndex);
		return result;
	}
	
	/**
	 * Only prepared heads queue records; every other head gives null, which makes the caller read
	 * the log.
	 */
	protected zalmerio.eye.data.Record getNextSearchRecrod(SearchResultRecord currSearchResultRecord) {
		zalmerio.eye.data.Record record = null;
		if (currSearchResultRecord instanceof PreparedSearchResultRecord) {
			PreparedSearchResultRecord preparedRecords = (PreparedSearchResultRecord) currSearchResultRecord;
			record = preparedRecords.getNextRecord();
		}
		return record;
	}
	
	/**
	 * With external data, it reads up to recordsToFetch records one by one from the external
	 * reference cursor in the current direction, stopping when the cursor runs out. The records
	 * are merged into the last returned model, or null if none came. Example: 3 asked with 2
	 * references left gives 2 records. Without external data the log's next or previous entries
	 * are read.
	 */
	protected RecordsMaskTableModel getResultsFromLog(SearchResultRecord record, int recordsToFetch) {
		RecordsMaskTableModel result = null;
		SearchDataRecordsLogExternalData externalData = this.getExternalData(record.getLogId());
		if (externalData != null) {
			DataReference df;			
			ArrayList records = new ArrayList();
			RecordsMaskTableModel model = null;
			for (int i=0; i < recordsToFetch; i++) { 
				if (forward) {
					df = externalData.getNextRef();
					if (df == null) {
						model = null;
						break;
					}
					model = (record != null ? record.getLbm().getNextEntries(1, null, false, df) : null);
				} else {
					df = externalData.getPrevRef();
					if (df == null) {
						model = null;
						break;
					}
					model = (record != null ? record.getLbm().getNextEntries(1, null, false, df) : null);
				}
				if (model != null) {
					records.addAll(model.getRecords());
					result = model;
				}
			}
			if (result != null && !records.isEmpty()) {
				result.setRecords(records);
			}
			return result;
		} else {
			if (forward) {
				result = (record != null ? record.getLbm().getNextEntries(recordsToFetch) : null);
			} else {
				result = (record != null ? record.getLbm().getPrevEntries(recordsToFetch) : null);
			}
			return result;
		}
	}
	
	/**
	 * The comparator direction must match, or sorting would put the wrong head first.
	 */
	protected void setForward(boolean forward) {
		this.forward = forward;
		if (recordsComparator != null) {
			recordsComparator.setForward(forward);
		}
	}

	/**
	 * Works under the streaming lock. Each head with no record that has a waiting search result
	 * gets that result applied, seeks to its saved position and reads one record; the waiting
	 * result only serves as the signal. Then buffered new heads are appended to the head and log
	 * id arrays. It returns true only when heads were appended.
	 */
	protected boolean updateStreamingRecords() {
		synchronized (streamingSearchResultRecords) {
			if (searchResultRecords != null) {
				for (int i=0; i < searchResultRecords.length && !isCancel();i++) {
					SearchResultRecord searchRecord = searchResultRecords[i];
					if (searchRecord != null && searchRecord.getRecord() == null) {
						LogSearchResult nextStreamingResults = getNextStreamingLogSearchResult(searchRecord.getLogId()); 
						if (nextStreamingResults != null) {
							LogBrowsingManager lbm = searchRecord.getLbm();
							if (lbm != null) {
								updateSearchResults(lbm, forward);
								if (this.ref != null) {
									DataReference df = this.ref.getRef(lbm.getId());
									if (df != null) {
										try {
											lbm.getLinearDataBuilder().getLinearDataSource().goToByRef(df);
										} catch (Exception e) {
											this.log.error("Failed to go to ref " + df  + " in log " + lbm.getId());
										}
									}									
								}
								RecordsMaskTableModel recordsModel = null;
								if (forward) {
									recordsModel = lbm.getNextEntries(1);
								} else {
									recordsModel = lbm.getPrevEntries(1);
								}
								if (!isCancel() && recordsModel != null && recordsModel.getRowCount() > 0) {
									zalmerio.eye.data.Record record = null;
									List records = recordsModel.getRecords();
									if (!forward && records.size() > 1) {
										Collections.reverse(records);
									}
									for (int j=0; j<recordsModel.getRowCount(); j++) {
										record = (zalmerio.eye.data.Record) records.get(j);
										searchRecord.setRecord(record);
										int dateColumnIndex = searchRecord.getDateColumnIndex();
										if (lbm != null) {
											RecordMask mask = lbm.getRecordMask();
											if (mask != null) {
												dateColumnIndex = mask.getDateColumnIndex(record);
											}
										}
										long recordDate = record.getRecordDate();
										Object obj = recordDate != -1 ? new Date(recordDate) : record.getFieldAt(dateColumnIndex);
										if (obj != null && obj instanceof Date) {
											searchRecord.setRecordDate((Date)obj);
										} else {
											searchRecord.setRecordDate(null);
										}
										searchRecord.setDataReference(((LogRecord)record).getDataReference());
									}
								}
							}						
						}
					}
				}
			}
			if (streamingSearchResultRecords.isEmpty()) {
				return false;
			}
			SearchResultRecord [] currentEvents = searchResultRecords;
			int len = currentEvents == null ? 0 : currentEvents.length;
			String [] currLogsIds = logIds;
			SearchResultRecord [] tmpEvents = new SearchResultRecord[streamingSearchResultRecords.size() + len];
			String [] tmpIds = new String[streamingSearchResultRecords.size() + len];
			if (currentEvents != null) {
				System.arraycopy(currentEvents, 0, tmpEvents, 0, len);
				System.arraycopy(currLogsIds, 0, tmpIds, 0, len);
			}
			for (int i=0; i < streamingSearchResultRecords.size(); i++) {
				tmpEvents[i+len] = streamingSearchResultRecords.get(i);
				tmpIds[i+len] = streamingSearchResultRecords.get(i).getLogId();
				recordsWithData++;
			}
			streamingSearchResultRecords.clear();
			searchResultRecords = tmpEvents;
			logIds = tmpIds;
			logsResultsChanged = true;	
			// Meta is reset so getMetaData rebuilds it for the added logs, keeping the old meta so
			// logs already described are not opened again.
			metaForSteamingReuse = meta;
			meta = null;
			return true;
		}
	}
	
	/**
	 * Without a search resources manager a new logs manager is created and initialised for this
	 * call.
	 */
	protected SearchLogsResourcesManager getSearchLogsResourcesManager() {
		SearchResourcesManager srm = (SearchResourcesManager) this.getResourcesManager();
		SearchLogsResourcesManager result = null;
		if (srm != null) {
			result = srm.getLogsResourcesManager();
		}
		if (result == null) {
			result = new SearchLogsResourcesManager();
			result.init();
		}
		return result;
	}
	
	/**
	 * Returns true when it loaded or reloaded heads. While streaming it does nothing, because
	 * streaming manages the head array itself.
	 */
	protected boolean checkForInit() {
		if (isStreaming()) {
			return false;
		}
		if (this.searchResultRecords == null) {
			init();
			forceUpdateLbms = false;
			return true;
		}
		if (forceUpdateLbms) {
			updateLbms();
			forceUpdateLbms = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Sets up log ids, through getMetaData when view columns exist, then loads every head in the
	 * current direction. A forward load also sets the start time from the first head's date.
	 */
	public void init() {
		if (getViewColumns() != null) {
			getMetaData();
		} else {
			initLogsIds();
		}
		if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getComplexQuery() != null && MULTI_LOGS_GOTO_REF_VALIDATION) {
			boolean isComplex = dataResult.getRequest().getComplexQuery().isComplexQuery();
			needToKeepSourceValidation = isComplex || MULTI_LOGS_GOTO_REF_VALIDATION_SEARCH;
		}
		updateLbms();
		if (forward && startTime == -1 && searchResultRecords != null && searchResultRecords.length > 0 && searchResultRecords[0] != null) {
			Date date = searchResultRecords[0].getRecordDate();
			if (date != null) {
				setStartTime(date.getTime());
			}
		}
	}
	
	public boolean isMultiLogs() {
		return logIds != null && logIds.length > 1;
	}
	
	/**
	 * Multi-log models need prepared heads that can queue batched records; a single log reads its
	 * batches directly.
	 */
	protected SearchResultRecord createSearchResultRecord() {
		return isMultiLogs() ? new PreparedSearchResultRecord() : new SearchResultRecord();
	}
	
	protected void initLogsIds() {
		if (logIds == null) {
			if (dataResult != null && dataResult.getIndexResults() != null) {
				logIds = dataResult.getIndexResults().getLogsIds();
			} else {
				logIds = new String[0];
			}
		}
	}
	
	protected void updateLbmInfo(LogBrowsingManager lbm) {

	}

	/**
	 * Sizes a new head array and resets the fill index before the loaders run, since
	 * addSearchResultRecord fills slots in order. needToUpdateLbms is cleared and a canceled load
	 * is disposed in finally.
	 */
	protected void updateLbms() {
		initLogsToExternalData();
		searchResultRecords = new SearchResultRecord[(filterLogsIds == null ? logIds.length : filterLogsIds.size())];
		index = 0;
		try {
			loadLbms(logIdsToSearchRecordsResults);
			if (logIds.length > 1) {
				Arrays.sort(searchResultRecords, recordsComparator);
				clearResultsMemory(searchResultRecords);
			}
			logsResultsChanged = false;
		} finally {
			needToUpdateLbms = false;
			if (isCancel()) {
				dispose();
			}
		}
	}
	
	protected void loadLbms(HashMap oldLbms) {
		initShowMaskData();
		int numThreads = THREAD_COUNT;
		if (numThreads > 0) {
			threadsUtilization = createThreadsUtilization(oldLbms);
			if (!isCancel()) {
				threadsUtilization.run();
			}
		}
	}
	
	protected void initShowMaskData() {
		if (dataResult != null && dataResult.getRequest() != null) {
			UserContext userContext = dataResult.getRequest().getUserContext();	
			showMaskedData = (userContext == null || userContext.getUser() == null || userContext.getUser().isHavePermission("showMaskedData"));
		}
	}
	
	/**
	 * Queues one LbmLoader for each log allowed by filterLogsIds. A loader reuses the log's
	 * manager from the previous load if that manager is not disposed, and starts at that log's
	 * reference in the current ref, so a reload resumes where paging stopped.
	 */
	protected ThreadsUtilization createThreadsUtilization(HashMap oldLbms) {
		int numThreads = this.THREAD_COUNT;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		String queueId = "default";
		int numberOfLbms = 0;
		for (int i=0; i < logIds.length;i++) {
			String id = logIds[i];
			if (this.filterLogsIds == null || this.filterLogsIds.contains(id)) {
				numberOfLbms++;
				SearchResultRecord resRecord = (oldLbms == null ? null : (SearchResultRecord) oldLbms.get(id));
				LogBrowsingManager oldLbm = resRecord == null ? null : (LogBrowsingManager) resRecord.getLbm();
				LbmLoader lbmLoader = null;
				if (oldLbm != null && !oldLbm.isDisposed()) {
					lbmLoader = createLbmLoader(oldLbm);
				} else {
					lbmLoader = createLbmLoader(id);
				}
				if (ref != null) {
					lbmLoader.df = ref.getRef(id);
				}
   				// Every loader goes to the same queue id.
   				q.push(lbmLoader, queueId);
			}
		}
		numThreads = Math.min(numThreads,numberOfLbms);
		ThreadsResourceRequest request = new ThreadsResourceRequest(SEARCH_LBM_LOADER_TYPE,numThreads);
		request.setAllocateAllResources(true);
		ThreadsUtilization threadsUtilization = new ThreadsUtilization(request, q);
		return threadsUtilization;
	}
	
	protected LbmLoader createLbmLoader(LogBrowsingManager lbm) {
		return new LbmLoader(lbm);
	}
	
	protected LbmLoader createLbmLoader(String lbmId) {
		return new LbmLoader(lbmId);
	}
	
	/**
	 * Synchronized because loaders call it from several threads. While streaming, heads go to the
	 * buffer merged later by updateStreamingRecords; otherwise they fill the next array slot, and
	 * logsWithData records logs whose head has a data reference.
	 */
	synchronized protected void addSearchResultRecord(SearchResultRecord searchResultRecord) {
		if (isCancel) {
			return;
		}
		if (isStreaming) {
			synchronized (streamingSearchResultRecords) {
				streamingSearchResultRecords.add(searchResultRecord);	
				if (searchResultRecord != null && searchResultRecord.getLogId() != null) {
					logIdsToSearchRecordsResults.put(searchResultRecord.getLogId(),searchResultRecord);
				}
			}
		} else {
			searchResultRecords[index++] = searchResultRecord;
			recordsWithData++;
			if (searchResultRecord != null && searchResultRecord.getLogId() != null) {
				logIdsToSearchRecordsResults.put(searchResultRecord.getLogId(),searchResultRecord);
				if (logsWithData == null) {
					logsWithData = new HashSet<String>();
				}
				if (searchResultRecord.getDataReference() != null) {
					logsWithData.add(searchResultRecord.getLogId());
				}
			}
		}
	}
	
	/**
	 * Records the end position of a monitored log with no record, both for updateLastRef and in
	 * the current ref, so the next poll starts there.
	 */
	synchronized protected void addEmptyMonitorLastDataRef(SearchResultRecord searchResultRecord, DataReference ref) {
		if (lastRefsMap == null) {
			lastRefsMap = new HashMap<String, DataReference>();
		}
		lastRefsMap.put(searchResultRecord.getLogId(), ref);
		if (this.ref == null) {
			this.ref = new SearchDataRecordsRef();
		}
		this.ref.setRef(searchResultRecord.getLogId(), ref);
		this.ref.setForward(forward);
	}
	
	protected void addMultiRecordSearchResultRecord(SearchResultRecord baseSearchResultRecord, SearchResultRecord searchResultRecord) {
		synchronized (multiRecordSearchResultRecords) {
			ArrayList searchResultRecords = multiRecordSearchResultRecords.get(baseSearchResultRecord);
			if (searchResultRecords == null) {
				searchResultRecords = new ArrayList();
				multiRecordSearchResultRecords.put(baseSearchResultRecord, searchResultRecords);
			}
			searchResultRecords.add(searchResultRecord);
		}

	}
	
	/**
	 * The size check without the lock skips locking in the usual case with no extras. remove makes
	 * sure each batch is emitted once.
	 */
	protected ArrayList getMultiRecordSearchResultRecords(SearchResultRecord baseSearchResultRecord) {
		if (multiRecordSearchResultRecords.size() > 0) {
			synchronized (multiRecordSearchResultRecords) {
				return multiRecordSearchResultRecords.remove(baseSearchResultRecord);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Tells the browsing manager which columns must be read in full. The set starts from the
	 * columns in the search term's query filters; a "*" term gives an empty set. An all-columns
	 * filter, or a column not stored when stored-only is on, gives null, which means every column.
	 * Example: filters on stored columns 3 and 1 give [1, 3].
	 */
	protected void updateClientInfo(LogBrowsingManager lbm) {
		if (USE_DATA_COLUMNS_ONLY && (!USE_DATA_COLUMNS_SEARCH_ONLY || this.isExecuteSearch())) {
			ClientDataQueryInfo clientQueryInfo = new ClientDataQueryInfo();
			int [] columnsDataOnly = null;
			String searchTerm = null;
			if (dataResult != null && dataResult.getIndexResults() != null) {
				SearchResultLogInfo info = dataResult.getIndexResults().getLogInfo(lbm.getId());
				if (info != null) {
					searchTerm = info.getSearchString();
				}
			}
			Set<Integer> storedColumns = null;
			if (USE_DATA_COLUMNS_STORED_ONLY) {
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbm.getId());
				if (logInfo != null) {
					LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
					if (lbmPersistencyInfo != null) {
						int [] storeDataTransformersColumns = lbmPersistencyInfo.getStoreDataTransformersColumns();
						storedColumns = new HashSet<Integer>();
						if (storeDataTransformersColumns != null) {
							for (int storeDataTransformersColumn : storeDataTransformersColumns) {
								storedColumns.add(storeDataTransformersColumn);
							}
						}
					}
				}
			}
			Set<Integer> set = null;
			if (searchTerm != null) {
				boolean isAll = searchTerm.equals("*");
				if (!isAll) {
					QueryFilter queryFilter = new QueryFilter(searchTerm,lbm.getRecordMask());
					List<AbstractQueryFilter> queryFilters = queryFilter.getQueryFilters();
					if (queryFilters != null && !queryFilters.isEmpty()) {
						set = new HashSet<Integer>();
						for (AbstractQueryFilter filter : queryFilters) {
							int [] filterColumns = filter.getFilterColumns();
							if (filterColumns != null) {
								if (set == null) {
									set = new HashSet<Integer>();
								}
								boolean notStoredColumn = false;
								for (int filterColumn : filterColumns) {
									if (storedColumns != null && !storedColumns.contains(filterColumn)) {
										notStoredColumn = true;
										break;
									} else {
										set.add(filterColumn);
									}
								}
								if (notStoredColumn) {
									set = null;
									break;
								}
							} else if (filter.isAllColumnsFilter()) {
								set = null;
								break;
							}
						}
						if (set != null) {
							int [] filterColumns = new int[set.size()];
							int i=0;
							for (Integer index : set) {
								filterColumns[i++] = index;
							}
							if (filterColumns.length > 1) {
								Arrays.sort(filterColumns);
							}
							columnsDataOnly = filterColumns;
						}
					}
				} else {
					set = new HashSet<Integer>();
				}
			}
			// Columns the first non-view complex query uses are added. A needed column that is not
			// stored discards the set when the search had no filter columns; when it did, the set
			// is kept and marked filtered-return-all.
			if (this.dataResult != null && this.dataResult.getRequest() != null && set != null) {
				ComputationComplexQuery firstNonViewQuery = this.dataResult.getRequest().getComplexQuery() == null ? null : this.dataResult.getRequest().getComplexQuery().getFirstNonViewQuery();
				if (firstNonViewQuery != null) {
					SearchComputationColumnInfo[] allQueryColumns = firstNonViewQuery.getAllQueryColumns();
					if (allQueryColumns != null && allQueryColumns.length > 0) {
						boolean hasFilterColumns = !set.isEmpty();
						SearchResultLogInfo searchResultLogInfo = getSearchResultLogInfo(lbm);
						SearchDataModelMeta logMeta = SearchResultRecordsModelHelper.createLogMeta(lbm, searchResultLogInfo);
						if (logMeta != null) {
							for (SearchComputationColumnInfo allQueryColumn : allQueryColumns) {
								int columnIndexByMeta = logMeta.getColumnIndexByMeta(allQueryColumn.getMetaQuery());
								if (columnIndexByMeta >= 0) {
									if (storedColumns != null && !storedColumns.contains(columnIndexByMeta)) {
										if (!hasFilterColumns) {
											set = null;
											columnsDataOnly = null;
											break;
										} else {
											clientQueryInfo.setFilteredReturnAll(true);
										}
									} else {
										if (set == null) {
											set = new HashSet<Integer>();
										}
										set.add(columnIndexByMeta);
									}
								}
							}
							if (set != null) {
								int [] filterColumns = new int[set.size()];
								int i=0;
								for (Integer index : set) {
									filterColumns[i++] = index;
								}
								if (filterColumns.length > 1) {
									Arrays.sort(filterColumns);
								}
								columnsDataOnly = filterColumns;
							}
						} else {
							columnsDataOnly = null;
						}
					} else {
						// With a complex query but no query columns, an empty array is sent when
						// no search columns were collected.
						if (set != null && columnsDataOnly == null) {
							columnsDataOnly = new int[0];
						}
					}
				} else {
					// Without a complex query, a plain search keeps its filter columns only when
					// simple search is enabled, marked filtered-return-all.
					if (set != null && columnsDataOnly != null) {
						if (USE_DATA_COLUMNS_SIMPLE_SEARCH) {
							clientQueryInfo.setFilteredReturnAll(true);
						} else {
							columnsDataOnly = null;
						}
					}
				}
			}
			clientQueryInfo.setColumnsDataOnly(columnsDataOnly);	
			// filteredReturnAll is forced false when no reduced column list is sent.
			if (columnsDataOnly == null) {
				clientQueryInfo.setFilteredReturnAll(false);
			}
			lbm.setClientQueryInfo(clientQueryInfo);
		}
	}
	
	/**
	 * Adds a transient filter collection to the log, with a date filter and the search term's
	 * query filter, or reuses one registered earlier for the log id. The date minimum is
	 * verifyStartTime, the live start or the request start. The maximum is the search limit end,
	 * or the request end replaced by the index overflow end time when that is positive.
	 */
	public void updateFilter(LogBrowsingManager lbm) {
		FilterManager filterManager = lbm.getFilterManager();
		boolean containsLog = logIdToFilterCollection.containsKey(lbm.getId());
		FilterCollection filterCollection = null;
		if (containsLog) {
			filterCollection = (FilterCollection) logIdToFilterCollection.get(lbm.getId());
		} else {
			RecordMask recordMask = lbm.getRecordMask();
			FilterCollection dateFc = null;
			DateFilter d = null;
			if ((dataResult != null && dataResult.getRequest() != null && 
					(dataResult.getRequest().getStartTime() > 0 || dataResult.getRequest().getEndTime() > 0)) ||
					dataResult.getRequest().isEventLimitAppliedAndTruncated()) {
				dateFc = new FilterCollection();
				dateFc.setName("searchPortalDateFilter");
				d = new DateFilter();
				if (dataResult.getRequest().getStartTime() > 0 || dataResult.getRequest().getEndTime() > 0) {
					d.setMinDate(verifyStartTime == null ? new Date((dataResult.getRequest().getLiveStartTime() > 0) ? dataResult.getRequest().getLiveStartTime() : dataResult.getRequest().getStartTime()) : verifyStartTime);
				}
				if (dataResult.getRequest().getSearchLimitInfo() != null && dataResult.getRequest().getSearchLimitInfo().getEndTime() > 0) {
					d.setMaxDate(new Date(dataResult.getRequest().getSearchLimitInfo().getEndTime()));
				} else {
					Date endDate = (dataResult.getRequest().getEndTime() > 0) ? new Date(dataResult.getRequest().getEndTime()) : null;
					if (endDate != null) {
						if (dataResult != null && dataResult.getIndexResults() != null) {
							long overflowTime = dataResult.getIndexResults().getOverflowEndTime();
							if (overflowTime > 0) {
								endDate = new Date(overflowTime);
							}
						}
						d.setMaxDate(endDate);
					}
				}
				d.setIndexing(lbm.getRecordMask());
				d.setColInd(recordMask.getDateColumnIndex());
				dateFc.addFilter(d);
				if (getDataResult() != null && getDataResult().getRequest() != null &&
						getDataResult().getRequest().isUseSearchEngineResultsOnly()) {
					dateFc.setSearchEngineResultsOnly(true);
				}
			}
			filterCollection = new FilterCollection();			
			filterCollection.setName("Search portal filter");
			filterCollection.setTransientFilter(true);
			if (getDataResult() != null && getDataResult().getRequest() != null &&
					getDataResult().getRequest().isUseSearchEngineResultsOnly()) {
				filterCollection.setSearchEngineResultsOnly(true);
			}
			if (d != null) {
				filterCollection.addFilter(d);
			}
			String searchTerm = null;
			if (dataResult != null && dataResult.getIndexResults() != null) {
				SearchResultLogInfo info = dataResult.getIndexResults().getLogInfo(lbm.getId());
				if (info != null) {
					searchTerm = info.getSearchString();
				}
			}
			if (searchTerm != null) {
				boolean isAll = searchTerm.equals("*");
				if (!isAll) {
					QueryFilter queryFilter = new QueryFilter(searchTerm,recordMask);
					filterCollection.addFilter(queryFilter);
				}
			}
		}
		if (filterCollection != null) {
			filterManager.addFilterCollection(filterCollection);
			// Monitor runs (mode 4) register the collection per log, so a later updateFilter
			// reuses it and updateAcceptedFilters can test events against it.
			if (this.dataResult != null && this.dataResult.getRequest() != null && this.dataResult.getRequest().getExecuteMode() == 4) {
				this.addLogIdToFilterCollection(lbm.getId(), filterCollection);
			}
			if (LIMIT_RECORDS_TO_SEARCH_RESULTS && dataResult != null && dataResult.getRequest() != null && this.isExecuteSearch()) {
				SearchDataRequest request = dataResult.getRequest();
				boolean complex = request.getComplexQuery() != null && request.getComplexQuery().isComplexQuery();
				if (!complex || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.complex.limitRecordsToSearchResults", true)) {
					List filters = filterCollection.getFilters();
					AbstractFilter filter = null;
					// When the collection holds one filter and a lookup by the name DateFilter
					// finds it, the manager is told not to use filters. The loader has already set
					// it to use search results.
					if (filters != null && filters.size() == 1 && filterCollection.getByName("DateFilter") != null) {
						lbm.setForceNoFilterUsage(true);
					}
				}
			}
		}
	}
	
	/**
	 * Builds this log's search results from its document scores and search info, then passes them
	 * to the log's linear records builder in the given order. File-based data sources are
	 * refreshed first when needed.
	 */
	public void updateSearchResults(LogBrowsingManager lbm, boolean isAscend) {
		if (lbm == null) {
			return;
		}
		FilterManager filterManager = lbm.getFilterManager();
		SearchTerm searchTerm = filterManager.getFilterEntriesAsSearchTerm();
		IndexSearchResults searchResults = dataResult != null ? dataResult.getIndexResults() : null;
		if (searchResults != null) {
			DocScores docScores = searchResults.getLogDocScores(lbm.getId());
			LogSearchInfo searchInfo = searchResults.getLogSearchInfo(lbm.getId());
			if (docScores != null) {
				LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
				if (lds instanceof MultiFilesDataSource) {
					updateDataSourceIfNeeded((MultiFilesDataSource)lds);
				}
				LogSearchResults logSearchResults = DefaultSearcherHelper.createLogSearchResults(lbm, docScores, searchInfo, isAscend);
				if (logSearchResults != null) {
					LinearRecordsBuilder linearRecordsBuilder = LogAdminHelper.getLinearRecordsBuilder(lbm);
					if (linearRecordsBuilder != null) {
						String [] lbms= new String[]{lbm.getId()};
						linearRecordsBuilder.updateSearchResults(lbms, searchTerm, logSearchResults,isAscend);
					}
				}
			}
		}			
	}
	
	/**
	 * SSH sources are always refreshed, and dynamic files are refreshed when not updated on init.
	 * A failed update is logged and browsing continues.
	 */
	protected void updateDataSourceIfNeeded(MultiFilesDataSource ds) {
		boolean datasourceNeedsUpdate = false;
		if (ds instanceof SshMediaMultiFilesDataSource) {
			datasourceNeedsUpdate = true;
		} else if (ds.isDynamicFile() && !ds.isDoUpdateOnInit()) {
			datasourceNeedsUpdate = true;
		}
		if (datasourceNeedsUpdate) {
			try {
				ds.update();
			} catch (Exception e) {
				log.error("Cannot execute ds.update()",e);
			}			
		}
	}
	
	/**
	 * Only execute mode 1 tracks working managers. If the log already has one, that one is
	 * disposed and removed and false is returned, which makes LbmLoader drop a reused manager and
	 * load a fresh one. Otherwise it registers this one and returns true.
	 */
	protected boolean updateWorkingLbm(LogBrowsingManager lbm) {
		if (lbm == null) {
			return false;
		}
		if (this.dataResult != null && this.dataResult.getRequest() != null && this.dataResult.getRequest().getExecuteMode() == 1) {
			synchronized (logIdsToWorkingLogs) {
				LogBrowsingManager workingLbm = logIdsToWorkingLogs.get(lbm.getId());
				if (workingLbm != null) {
					workingLbm.dispose();
					logIdsToWorkingLogs.remove(lbm.getId());
					return false;
				} else {
					logIdsToWorkingLogs.put(lbm.getId(), lbm);
					return true;
				}
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Removes the entry only when it is this same manager object, and returns true in all cases.
	 */
	protected boolean removeWorkingLbm(LogBrowsingManager lbm) {
		if (lbm == null) {
			return true;
		}
		if (this.dataResult != null && this.dataResult.getRequest() != null && this.dataResult.getRequest().getExecuteMode() == 1) {
			synchronized (logIdsToWorkingLogs) {
				LogBrowsingManager workingLbm = logIdsToWorkingLogs.get(lbm.getId());
				if (workingLbm == lbm) {
					logIdsToWorkingLogs.remove(lbm.getId());
					return true;
				} else if (workingLbm != null) {
					return true;
				} else {
					return true;
				}
			}
		} else {
			return true;
		}		
	}
	
	/**
	 * Starts the consumer on the general pool on the first batch, then queues the results.
	 * startStreaming clears it, so the next batch starts a new consumer.
	 */
	public void updateStreaming(LogSearchResult [] allResults) {
		if (allResults != null && allResults.length > 0) {
			if (streamingLogs == null) {
				streamingLogs = new StreamingLogs();				
				streamingFuture = Configuration.generalCacheThreadPool.submit(streamingLogs);
			}
			streamingLogs.addLogSearchResults(allResults);
		}
	}
	
	/**
	 * Groups results by log id and folds later results into the first result of each log, which
	 * changes that first object. The returned order follows the hash map, not the input.
	 */
	protected LogSearchResult [] mergeResults(LogSearchResult [] allResults) {
		if (allResults == null || allResults.length == 1) {
			return allResults;
		} else {
			HashMap<String, LogSearchResult> resultsMap = new HashMap<String, LogSearchResult>();
			for (int i=0; i < allResults.length; i++) {
				LogSearchResult result = allResults[i];
				String lbmId = result.getLogId();
				LogSearchResult lastResult = resultsMap.get(lbmId);
				if (lastResult == null) {
					resultsMap.put(lbmId, result);
				} else {
					lastResult.addLogSearchResult(result);
				}
			}
			return resultsMap.values().toArray(new LogSearchResult[resultsMap.size()]);
		}
	}
	
	/**
	 * Stops any previous consumer so its queue is dropped.
	 */
	public void startStreaming() {
		isStreaming = true;
		if (streamingLogs != null) {
			streamingLogs.stop();
			streamingLogs = null;
		}		
	}
	
	/**
	 * If the consumer is still running it finishes once its queue drains, since run calls
	 * doFinishStreaming. Otherwise streaming ends at once.
	 */
	public void finishStreaming() {
		if (streamingFuture != null && !streamingFuture.isDone()) {
			prepareStreamToFinish = true;
		} else {
			isStreaming = false;
		}
	}
	
	/**
	 * Merges the last buffered heads before streaming stops, so records loaded at the end are not
	 * lost.
	 */
	protected void doFinishStreaming() {
		updateStreamingRecords();
		needToUpdateLbms = false;
		isStreaming = false;
		prepareStreamToFinish = false;
	}
	
	/**
	 * Resource type for loader thread requests; disposers use "default" instead.
	 */
	String SEARCH_LBM_LOADER_TYPE = "SearchLbmLoaderType";
	/**
	 * Loads one log for the model: gets or reuses its browsing manager, places it at the saved
	 * reference or at the first or last record, reads the first record and registers the head.
	 * Each loader is used once, because run ends by clearing its references.
	 */
	class LbmLoader implements ResourceConsumer {
		/**
		 * Milliseconds after which a reused searched manager not in fast mode refreshes its data
		 * source.
		 */
		public final int SEARCHED_LBM_UPDATE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmUpdateInterval", 30000);
		String lbmId;
		LogBrowsingManager lbm = null;
		DataReference df = null;
		boolean doDispose = false;
		public LbmLoader(String lbmId) {
			this.lbmId = lbmId;
			// Each loader stores the manager into the shared outer slrm field, which dispose0
			// later uses.
			slrm = getSearchLogsResourcesManager();
		}
		
		public LbmLoader(LogBrowsingManager lbm) {
			this.lbm = lbm;
			lbmId = lbm.getId();
			slrm = getSearchLogsResourcesManager();
		}
		
		/**
		 * Disposes the manager only when this loader opened it and no record was registered. A
		 * manager referenced by a head must stay open.
		 */
		public void dispose() {
			if (doDispose && lbm != null) {
				lbm.cancelOperation();
				if (!slrm.KEEP_SEARCHED_LBMS_OPEN) {
					lbm.dispose();
				}				
			}
			lbm = null;
			lbmId = null;
		}

		public void run(ResourceConsumptionInfo info) throws Exception {	
			LinearDataSource lds = null;
			LogBrowsingManager currLbm = lbm;
			try {
				long start = System.currentTimeMillis();
				long startLoad = start;
				long endLoad = -1;
				if (isCancel) {
					return;
				}
				boolean isMonitor = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isMonitor();
				boolean hasTimeFrameMonitor = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isTimeFrameMonitor();
				SearchDataRecordsLogExternalData logExternalData = null;
				boolean useExternal = false;
				// For a monitor with external data, a log with no references gets an empty head,
				// and the limit ref takes the external last reference. Otherwise reading starts at
				// the next or previous external reference.
				if (isMonitor) {
					logExternalData = getExternalData(lbmId);
					if (logExternalData != null) {
						if (!forward) {
							logExternalData.goToEndRef();
						}
						ExternalSearchRecordsLogData extenalData = logExternalData.getExtenalData();
						if (extenalData != null) {
							if (extenalData.getDataRefsCount() == 0) {
								SearchResultRecord searchResultRecord = createSearchResultRecord();
								searchResultRecord.setLogId(lbmId);
								addSearchResultRecord(searchResultRecord);
								if (limitRef != null && limitRef instanceof SearchDataRecordsRef) {
									((SearchDataRecordsRef)limitRef).setRef(lbmId, extenalData.getLastRef());
								}
								return;
							} else {
								df = (forward ? logExternalData.getNextRef() : logExternalData.getPrevRef());
								useExternal = true;
							}
						}
					}
					if (dataResult.getIndexResults() != null) {
						// A log the index marked as an empty search result gets an empty head and
						// no limit position, without loading its manager.
						if (dataResult.getIndexResults().getSearchResult(lbmId) == LogSearchResult.EMPTY_LOG_SEARCH_RESULT) {
							SearchResultRecord searchResultRecord = createSearchResultRecord();
							searchResultRecord.setLogId(lbmId);
							addSearchResultRecord(searchResultRecord);
							if (limitRef != null && limitRef instanceof SearchDataRecordsRef) {
								((SearchDataRecordsRef)limitRef).setRef(lbmId, null);
							}
							return;
						}
					}
				} else if (dataResult != null && dataResult.getRequest().isAddEmptyLogs()) {
					SearchResult searchResult = dataResult.getIndexResults().getSearchResult(lbmId);
					if (searchResult instanceof LogSearchResult && ((LogSearchResult)searchResult).isEmpty()) {
						SearchResultRecord searchResultRecord = createSearchResultRecord();
						searchResultRecord.setLogId(lbmId);
						addSearchResultRecord(searchResultRecord);
						if (limitRef != null && limitRef instanceof SearchDataRecordsRef) {
							((SearchDataRecordsRef)limitRef).setRef(lbmId, null);
						}
						return;
					}
				}
				boolean isNewLbm = false;
				// A reused manager is dropped when updateWorkingLbm reports a clash, so the code
				// below loads a new one.
				if(lbm != null && !updateWorkingLbm(lbm)) {
					lbm = null;
				}
				if ((isNewLbm = (lbm == null)) && !isCancel()) {
					SiteManagment mgmt = SiteManagment.getInstance();
					SearchedLbm seachedLbm = slrm.getSearchedLbm(lbmId, true);
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
					// A cached searched manager is dropped and disposed when the log info changed
					// after it was cached, because its data may be out of date.
					if (seachedLbm != null && logInfo != null && logInfo.getLastModified() > 0  && seachedLbm.getLastUpdateLogInfo() != logInfo.getLastModified()) {
						seachedLbm.getLbm().dispose();
						seachedLbm = null;
					}
					if (seachedLbm == null) {
						LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
						lbmRequest.setLbmId(lbmId);
						lbmRequest.setDataEventListener(false);
						if (topRef != null) {
							lbmRequest.setUpdateActualRefIds(true);
						}
						lbm = mgmt.getLogBrowserManager(lbmId,lbmRequest);
						if (lbm == null) {
							return;
						}
						lbm.setMaskData(!showMaskedData);
						lbm.setAddOrigDataToResult(dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isNeedOriginalData());
						boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
						// New managers are cached for reuse only when searched logs are kept open
						// and the run is not fast-forward. SSH logs are cached outside fast mode.
						if (slrm.KEEP_SEARCHED_LBMS_OPEN && !isCancel && !isFastForward()) {
							SearchedLbm searchedLbm = new SearchedLbm(lbmId, lbm);
							searchedLbm.setFastMode(!isSsh);
							if (logInfo != null) {
								searchedLbm.setLastUpdateLogInfo(logInfo.getLastModified());
							}
							slrm.addSearchedLbm(searchedLbm);
						}
						LinearDataBuilder ldb = lbm.getLinearDataBuilder();
						if (ldb != null) {
							lds = ldb.getLinearDataSource();
						}
					} else {
						long now = System.currentTimeMillis();
						lbm = seachedLbm.getLbm();
						lbm.setAddOrigDataToResult(dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isNeedOriginalData());
						isNewLbm = lbm == null;
						LinearDataBuilder ldb = lbm.getLinearDataBuilder();
						if (ldb != null) {
							lds = ldb.getLinearDataSource();
							// A reused manager refreshes its data source every time in fast mode,
							// or otherwise when the last refresh is older than the interval.
							// Example: 30000 ms interval and 40 s since the last refresh triggers
							// one.
							if (lds != null && (seachedLbm.isFastMode() || now - seachedLbm.getLastUpdateTimestamp() > SEARCHED_LBM_UPDATE_INTERVAL)) {
								lds.update();
								seachedLbm.setLastUpdateTimestamp(now);
							}
						}
						seachedLbm.setLastUsageTimestamp(now);
					}
					endLoad = System.currentTimeMillis();
					// From here the loader owns the manager; dispose closes it unless a record is
					// registered.
					doDispose = true;
					start = System.currentTimeMillis();
					if (lbm != null && !isCancel()) {
						lbm.setUsingProxy(false);
						lbm.setTextIndexed(true);
						lbm.setForceSearchResultsUsage(true);
						lbm.setForceNoFilterUsage(false);
						// The data view mode follows fast-forward.
						if (isFastForward()) {
							lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
						} else {
							lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(0);
						}
						if (topRef != null) {
							DataReference ref = topRef.getRef(lbm.getId());
							if (ref != null) {
								LogAdminHelper.getLinearRecordsBuilder(lbm);
							}
						}
						// Filters, search results and column info apply only when no external data
						// exists; external data reads by exact references instead.
						if (logExternalData == null) {
							updateFilter(lbm);
							updateSearchResults(lbm, forward);
							updateClientInfo(lbm);
						}
					}
				} else {
					boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
					if (isSsh) {
						slrm.updateSearchedLbmLastUsageTimestamp(lbm);
					}
					LinearDataBuilder ldb = lbm.getLinearDataBuilder();
					if (ldb != null) {
						lds = ldb.getLinearDataSource();
					}
				}
				if (lbm != null && !isCancel()) {
					RecordsMaskTableModel recordsModel = null;
					if (lds != null) {
						boolean isLimitDS = false;
						if (isMonitor) {
							// A monitor without a reference starts from the limit ref's position.
							// isLimitDS makes a backward read take the last entries at that
							// reference.
							if (df == null && getLimitRef() != null) {
								SearchDataRecordsRef limitRef = (SearchDataRecordsRef) getLimitRef();
								df = limitRef.getRef(lbmId);
								isLimitDS = true;
							}
							boolean monitorSearchDebugGoToRef = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debugGoToRef",false);
							if (monitorSearchDebugGoToRef) {
								log.error("monitor log load: log=" + lbmId + " ,fastforward=" + isFastForward() +  
										" ,ref=" + ref +  " ,df=" + df);
							}
						}
						if (df == null) {
							if (isMonitor && isFastForward() && ref == null) {
								boolean monitorSearchDebugGoToRef = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debugGoToRef",false);
								if (monitorSearchDebugGoToRef) {
									log.error("first complex monitor load: log=" + lbmId + " ,fastforward=" + isFastForward() +  
											" ,ref=" + ref +  " ,df=" + df);
								}
							}
							// With no reference, the first or last record is read. Monitors that
							// already have a ref, or run fast-forward without a time frame, read
							// nothing and end as an empty head.
							if (!isMonitor || (ref == null && !isFastForward()) || hasTimeFrameMonitor) {
								if (forward) {
									recordsModel = lbm.getFirstEntries(1);
								} else {
									recordsModel = lbm.getLastEntries(1);
								}
							} 
						} else {
							boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
							if (isNewLbm && isSsh) {
								lds.update();
							}
							LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
							// A non-monitor with ignoreDataVersionMatch skips the check. Otherwise
							// the reference is used only if its data version matches and the log
							// needs no verification; a mismatch leaves the log with no record.
							if (!isMonitor && ignoreDataVersionMatch || (df.dataVersionMatch(logInfo) && !logInfo.isNeedToVerifyData())) {
								// A monitor reading backward without external data does not seek,
								// because its reads below pass the reference directly.
								if (!isMonitor || forward || useExternal) {
									if (lbm.getLinearDataBuilder() != null) {
										lbm.getLinearDataBuilder().goTo(df);
									} else {
										lds.goToByRef(df);
									}
								}
								if (forward || useExternal) {
									recordsModel = (isMonitor ? lbm.getNextEntries(1, null, false, df) : lbm.getNextEntries(1));
								} else {
									recordsModel = (isMonitor ? (isLimitDS ? lbm.getLastEntries(1, null, false, df) : lbm.getPrevEntries(1, null, false, df)) : lbm.getPrevEntries(1));
								}
							} else {
								if (log.isDebugEnabled()) {
									log.debug("SearchResultRecordsModel dataVersionMatch is not macth: log=" + lbmId + 
										" , isMonitor=" + isMonitor + " , ignoreDataVersionMatch=" + ignoreDataVersionMatch +	
										" , Datareference=" + df +
										(logInfo == null ? "" : (" , dataVersion=" + logInfo.getDataVersion() + " , reconstruct=" + logInfo.isNeedToVerifyData())));
								}
							}
						}
					}
					if (MIN_LOAD_TIME_TO_LOG >= 0) {
						long end = System.currentTimeMillis();
						long timeToLoadLog = (endLoad - startLoad);
						long timeToGetFirstEvent = end - start;
						if (timeToLoadLog + timeToGetFirstEvent >= MIN_LOAD_TIME_TO_LOG) {
							String host = lbm != null ? lbm.getHost() : "";
							if (host == null) {
								host = "";
							}
							if (host != null && host.length() > 0) {
								host = " of host " + host;
							}
							String lbmDesc = lbm.getName() + " (" + lbm.getId() + ")" + host;
							AuditManager.getInstance().write(new LogSystemAuditEvent(10,SystemUserConext.getSystemUserContext(),"VIEW","Search","SEARCH_ENGINE","Time to load log " + lbmDesc + ": " + 
									timeToLoadLog + ", time for fetch first event: " + timeToGetFirstEvent,lbm));
						}
					}
					if (recordsModel != null && recordsModel.getRowCount() > 0) {
						lbm.setOnline(false);
						RecordMask mask = lbm.getRecordMask();
						HashMap<String,int[]> categoriesMap = null;
						String categories;
						String[] categoriesArr;
						// Maps each category to the columns that carry it. Example: column 2 with
						// "ip,host" and column 5 with "ip" give ip to [2, 5] and host to [2].
						MaskColumn[] columns = mask.getMaskColumns();
						for (int i=0;i < columns.length; i++) {
							categories = columns[i].getCategory();
							if (categories != null && categories.length() > 0) {
								categoriesArr = categories.split(",");
								for (int j=0; j < categoriesArr.length; j++) {
									String category = categoriesArr[j];
									if (categoriesMap == null) {
										categoriesMap = new  HashMap<String,int[]>();
									}
									int[] indexes = categoriesMap.get(category);
									if (indexes == null) {
										indexes = new int[] {i};
									} else {
										int[] tmpIndexes = new int[indexes.length + 1];
										System.arraycopy(indexes, 0, tmpIndexes, 0, indexes.length);
										tmpIndexes[tmpIndexes.length-1] = i;
										indexes = tmpIndexes;
									}
									categoriesMap.put(category, indexes);
								}
							}
						}
						if (categoriesMap != null) {
							synchronized (logsToCategoriesMap) {
								logsToCategoriesMap.put(lbm.getId(), categoriesMap);
							}
						}
						zalmerio.eye.data.Record record = null;
						SearchResultRecord baseSearchResultRecord = null;
						// The first record becomes the log's head, and the rest wait in the
						// multi-record map to be emitted after it. doDispose goes false because
						// the heads now use this manager.
						for (int i=0; i<recordsModel.getRowCount(); i++) {
							record = recordsModel.getRecordAt(i);
							if (record != null) {
								SearchResultRecord searchResultRecord = createSearchResultRecord();
								searchResultRecord.setLogId(lbm.getId());
								searchResultRecord.setRecord(record);
								searchResultRecord.setLbm(lbm);
								searchResultRecord.setDateColumnIndex(lbm.getRecordMask().getDateColumnIndex(record));
		 						long recordDate = record.getRecordDate();
								Object obj = recordDate != -1 ? new Date(recordDate) : record.getFieldAt(searchResultRecord.getDateColumnIndex());
								if (obj != null && obj instanceof Date) {
									searchResultRecord.setRecordDate((Date)obj);
								}
								searchResultRecord.setDataReference(((LogRecord)record).getDataReference());
								if (i == 0) {
									baseSearchResultRecord = searchResultRecord;
									addSearchResultRecord(searchResultRecord);
								} else {
									addMultiRecordSearchResultRecord(baseSearchResultRecord, searchResultRecord);
								}
								doDispose = false;
							}
						}
					} else {
						// A log with no record still gets a head with no record. A monitor first
						// stores the log's end reference for the next poll, then disposes the
						// manager and detaches it.
						SearchResultRecord searchResultRecord = createSearchResultRecord();
						searchResultRecord.setLogId(lbm.getId());
						searchResultRecord.setLbm(lbm);
						searchResultRecord.setDateColumnIndex(lbm.getRecordMask().getDateColumnIndex(null));
						if (isMonitor) {
							LinearDataSource ds = lbm.getLinearDataBuilder().getLinearDataSource();
							if (ds != null && !ds.dsEmpty()) {
								DataReference ref = ds.getRef();
								ds.goEnd();
								DataReference endRef = ds.getRef();
								ds.goToByRef(ref);
								if (endRef == null) {
									endRef = ref;
								}
								if (endRef != null) {
									addEmptyMonitorLastDataRef(searchResultRecord, endRef);
								}
							}
							lbm.dispose();
							searchResultRecord.setLbm(null);
						}
						addSearchResultRecord(searchResultRecord);
					}					
				}
			} catch (Exception e) {
				log.error("Failed to load lbm " + lbmId, e);
			} finally {
				// Runs on every exit, including early returns. It clears the loader's fields and
				// removes the working registration.
				dispose();
				if (currLbm != null) {
					removeWorkingLbm(currLbm);
				}
			}
		}

		/**
		 * Called when streaming stops; it cancels the running operation and disposes the manager
		 * unless searched logs are kept open.
		 */
		public void stop() {
			if (lbm != null) {
				lbm.cancelOperation();
				if (!slrm.KEEP_SEARCHED_LBMS_OPEN) {
					lbm.dispose();
				}								
			}
		}
		
		public boolean allowCached() {
			return true;
		}
	}

	protected SearchResultLogInfo getSearchResultLogInfo(LinearBrowsingManager lbm) {
		if (lbm != null && dataResult != null && dataResult.getIndexResults() != null) {
			SearchResultLogInfo logInfo = dataResult.getIndexResults().getLogInfo(lbm.getId());
			return logInfo;
		}
		return null;
	}
	
	/**
	 * Rebuilt when missing or empty. Per-log meta comes from the previous streaming meta when
	 * available, or from the head's manager, or from a temporary manager opened and disposed for
	 * this call. Load failures are ignored.
	 */
	@Override
	public SearchDataModelMeta getMetaData() {
		SearchDataModelRecordsMeta tmpMeta = meta;
		if (tmpMeta == null || tmpMeta.getLogIdsToMeta() == null || tmpMeta.getLogIdsToMeta().isEmpty()) {
			tmpMeta = new SearchDataModelRecordsMeta();
			meta = tmpMeta;
			if (this.logIds == null) {
				this.initLogsIds();
			}
			SearchDataModelRecordsMeta reuseMeta = metaForSteamingReuse;
			if (searchResultRecords != null) {
				LinearBrowsingManager lbm = null;
				for (int i=0; i < searchResultRecords.length; i++) {
					SearchResultRecord rec = searchResultRecords[i];
					if (rec != null) {
						SearchDataModelMeta logSearchDataModelMeta = null;
						if (reuseMeta != null && rec.getLogId() != null) {
							logSearchDataModelMeta = reuseMeta.getLogSearchDataModelMeta(rec.getLogId()); 
						}
						if (logSearchDataModelMeta != null) {
							tmpMeta.addLogSearchDataModelMeta(rec.getLogId(), logSearchDataModelMeta);
						} else {
							if (rec.getLbm() == null && rec.getLogId() != null) {
								try {
									lbm = SiteManagment.getInstance().getLogBrowserManager(rec.getLogId(),false,false,true);
									if (lbm != null) {
										tmpMeta.addLogMetaInfo(lbm, this.getSearchResultLogInfo(lbm));
										lbm.dispose();
									}								
								} catch (Exception e) {
									
								}
							} else {
								tmpMeta.addLogMetaInfo(rec.getLbm(), this.getSearchResultLogInfo(rec.getLbm()));	
							}
						}
					}
				}
			} else {
				LinearBrowsingManager lbm = null;
				for (int i=0; i < logIds.length; i++) {
					String logId = logIds[i];
					SearchDataModelMeta logSearchDataModelMeta = null;
					if (reuseMeta != null && logId != null) {
						logSearchDataModelMeta = reuseMeta.getLogSearchDataModelMeta(logId); 
					}
					if (logSearchDataModelMeta != null) {
						tmpMeta.addLogSearchDataModelMeta(logId, logSearchDataModelMeta);
					} else {
						try {
							lbm = SiteManagment.getInstance().getLogBrowserManager(logId,false,false,true);
							if (lbm != null) {
								tmpMeta.addLogMetaInfo(lbm, this.getSearchResultLogInfo(lbm));
								lbm.dispose();	
							}								
						} catch (Exception e) {
							
						}
					}					
				}				
			}
			// With view columns, logs matching none of them are removed from the meta and from
			// logIds, so later loads skip those logs.
			SearchComputationColumnInfo [] viewColumns = this.getViewColumns();
			if (viewColumns != null && viewColumns.length > 0) {
				ArrayList logsIdsArr = new ArrayList();
				for (int i=0; i < logIds.length; i++) {
					SearchDataModelMeta logMeta = tmpMeta.getLogSearchDataModelMeta(logIds[i]);
					if (logMeta != null) {
						boolean haveMatch = false;
						for (int j=0; j < viewColumns.length; j++) {
							SearchComputationColumnInfo searchComputationColumnInfo = viewColumns[j];
							SearchDataMetaColumnInfo info = logMeta.getColumnInfoByMeta(searchComputationColumnInfo.getMetaQuery());
							if (info != null) {
								haveMatch = true;
							}
						}
						if (!haveMatch) {
							tmpMeta.removeLogSearchDataModelMeta(logIds[i]);
						} else {
							logsIdsArr.add(logIds[i]);
						}
					}
				}
				logIds = (String []) logsIdsArr.toArray(new String[logsIdsArr.size()]);
			}
		}
		
		return meta;
	}
	
	protected void updateViewOnlyColumns(ViewInfo info) {
		SearchDataModelMeta meta = getMetaData();
		SearchComputationColumnInfo [] viewOnlyColumns = info.viewOnlyColumns;
		if (viewOnlyColumns != null && viewOnlyColumns.length != 0) {
			ArrayList newColumns = new ArrayList();
			for (int i=0; i < viewOnlyColumns.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i];
				SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
				if (colInfo != null) {
					newColumns.add(colInfo);
				}
			}
			SearchDataMetaColumnInfo [] cols = (SearchDataMetaColumnInfo[]) newColumns.toArray(new SearchDataMetaColumnInfo[newColumns.size()]);
			meta.setColumns(cols);
		}
	}
	
	protected void updateViewColumns(ViewInfo info) {
		SearchDataModelMeta meta = getMetaData();		
		SearchComputationColumnInfo[] viewColumns = info.viewColumns;
		if (viewColumns != null && viewColumns.length != 0) {
			meta.updateColumns(viewColumns);
		}
	}
	
	protected void updateFormatColumns(ViewInfo viewInfo) {
		SearchDataModelMeta meta = getMetaData();		
		SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;
		if (formatColumns != null && formatColumns.length != 0) {
			ArrayList newColumns = new ArrayList();
			for (int i=0; i < formatColumns.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];
				SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
				if (colInfo != null) {
					newColumns.add(colInfo);
				}
			}
			SearchDataMetaColumnInfo [] cols = (SearchDataMetaColumnInfo[]) newColumns.toArray(new SearchDataMetaColumnInfo[newColumns.size()]);
			if (cols != null && cols.length > 0) {
				((SearchDataModelRecordsMeta)meta).setColumnsFormats(cols);
			}
		}
	}
	
	/**
	 * With a view sort comparator, this fills rowsEvents in sorted order. A persisted sortable
	 * list sorts through a request that also applies a percentile or row limit, with events kept
	 * compressed meanwhile. Otherwise up to 100,000 events are read in pages of 100 and sorted in
	 * memory; with fewer than 2 events rowsEvents is not set.
	 */
	protected void sort(ViewInfo viewInfo) {
		Comparator comp = viewInfo.viewSortComparator;
		if (comp == null) {
			return;
		}
		List events = null;
		try {
			events = createEventsList();
			if (events instanceof CustomSortableList) {
				this.setCompressedData(true);
				try  {
					double percentile = -1;
					long limit = -1;
					boolean upper = false;
					// A percentile takes priority over the rows limit. A rows limit keeps the
					// upper end when the view reads backward.
					if (!percentileDone && this.getViewPercentileNumber() > 0) {
						percentile = this.getViewPercentileNumber();
						upper = this.getViewPercentileUpper();
					} else if (this.getViewRowsLimit() > 0) {
						limit = this.getViewRowsLimit();
						upper = !viewInfo.viewForward;
					}
					String message = null;
					if (this.status != null) {
						message = this.status.getCurrentStatus();
					}
					PersistedListSortRequest<SearchDataModelEvent> request = new PersistedListSortRequest<SearchDataModelEvent>(this.getIterator(), comp);
					request.setLimit(limit);
					request.setPercentile(percentile);
					request.setUpper(upper);
					request.setStatus(this.getStatus());
					request.setEventsCount(this.eventsCount0());
					if (percentile > 0 && percentile < 100 && getDataResult() != null && getDataResult().getRequest() != null &&
							getDataResult().getRequest().getComplexQuery() != null && getDataResult().getRequest().getComplexQuery().isComplexQuery()) {
						request.setOptimizePercentile(true);
					}
					((CustomSortableList) events).sort(request);
					rowsEvents  = events;
					percentileDone = true;
					if (status != null && message != null) {
						status.setCurrentStatus(message);
					}
				} finally {
					this.setCompressedData(false);
				}
			} else {
				goStart(); 
				ArrayList list = new ArrayList();
				SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
				opRequest.setNumberOfEvents(100);
				CPULimitation cpuLimitation = new CPULimitation(this.getCpuLimit());
				SearchDataModelOperationResponse res = next(opRequest);
				long count = 0;
				try {
					while (!isCancel() && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0 && count < 100 * 1000) {
						cpuLimitation.processCPU();
						SearchDataModelEvent[] dataEvents = res.getDataEvents();									
						if (dataEvents != null) {
							for (int j = 0; j < dataEvents.length; j++) {
								SearchDataModelEvent searchDataModelEvent = dataEvents[j];
								list.add(searchDataModelEvent);
							}
						}
		
							count += res.getDataEvents().length;
							res = next(opRequest);
					}
				} catch (InterruptedException e) {}
				SearchDataModelRecordEvent[] rowsArr = (SearchDataModelRecordEvent[]) list.toArray(new SearchDataModelRecordEvent[list.size()]);
				if (rowsArr.length > 1) {
					Arrays.sort(rowsArr, comp);
					rowsEvents = new ArrayList(rowsArr.length);
					for (int i=0; i < rowsArr.length; i++) {
						rowsEvents.add(rowsArr[i]);
					}
					
					
				}
			}
		} finally {
			if (events instanceof Disposable) {
			}
		}
	}
	
	/**
	 * Keeps only the first or last viewRowsLimit events, by direction, in rowsEvents. It runs only
	 * when the count is unknown or larger than the limit. Pages shrink at the end; example: a
	 * limit of 250 reads 100, 100 and 50.
	 */
	protected void limit(ViewInfo viewInfo) {
		if (viewInfo.viewRowsLimit == -1) {
			return;
		}
		if (eventsCount() == -1 || eventsCount() > viewInfo.viewRowsLimit) {
			int limit = (int) viewInfo.viewRowsLimit;
			// In each branch the comparator's no-date ordering is set when the stored flag calls
			// for it, and the heads are re-sorted to match before reading starts.
			if (viewInfo.viewForward) {
				if (!isNoDateFirst) {
					recordsComparator.setSortNoDateFirst(isNoDateFirst);
					if (searchResultRecords != null && searchResultRecords.length > 1) {
						Arrays.sort(searchResultRecords, recordsComparator);
					}
				}
				goStart(); 
			} else {
				if (isNoDateFirst) {
					recordsComparator.setSortNoDateFirst(!isNoDateFirst);
					if (searchResultRecords != null && searchResultRecords.length > 1) {
						Arrays.sort(searchResultRecords, recordsComparator);
					}
				}
				goEnd(); 				
			}
			ArrayList list = new ArrayList();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(limit < 100 ? limit : 100);
			CPULimitation cpuLimitation = new CPULimitation(this.getCpuLimit());
			SearchDataModelOperationResponse res = (viewInfo.viewForward ? next(opRequest) : prev(opRequest));
			int count = 0;
			try {
				while (!isCancel() && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0 && count < limit) {
					cpuLimitation.processCPU();
					SearchDataModelEvent[] dataEvents = res.getDataEvents();									
					if (dataEvents != null) {
						for (int j = 0; !isCancel() && j < dataEvents.length; j++) {
							SearchDataModelEvent searchDataModelEvent = dataEvents[j];
							list.add(searchDataModelEvent);
						}
					}
	
					count += res.getDataEvents().length;
					if (limit - count < 100) {
						opRequest.setNumberOfEvents((int)(limit - count));
					}
					res = (viewInfo.viewForward ? next(opRequest) : prev(opRequest));
				}
			} catch (InterruptedException e) {}
			if (list.size() > 1) {
				// Events read backward arrive newest first, so they are reversed to keep
				// rowsEvents in forward order.
				if (!viewInfo.viewForward) {
					rowsEvents = new ArrayList(list.size());
					for (int i=list.size();--i >=0;) {
						Object object = list.get(i);
						rowsEvents.add(object);
					}
				} else {
					rowsEvents = list;
				}
			} else {
				rowsEvents = list;
			}
		}		
	}
	
	/**
	 * Keeps the part of the events below or above the percentile index, once per model.
	 * Materialized rows are copied into a new list. Otherwise the needed count is read: example,
	 * 1000 events with index 900 upper reads 100 events backward, then reverses them.
	 */
	protected void percentile(ViewInfo viewInfo) {
		if (this.getViewPercentileNumber() <= 0 || percentileDone) {
			return;
		}
		long eventsCount = eventsCount0();
		if (eventsCount <= 0) {
			
		} else {
			long index = ZalmerioUtil.percentile(eventsCount, this.getViewPercentileNumber());
			if (index >= 0) {
				boolean upper = this.getViewPercentileUpper();
				if (rowsEvents != null) {
					List list = createEventsList();
					setCompressedData(true);
					try {
						if (upper) {
							int count = 0;
							int size = rowsEvents.size();
							for (int i=(int)index; i < size; i++) {
								list.add(rowsEvents.get(i));
							}
						} else {
							int count = 0;
							for (int i=0; i < index; i++) {
								list.add(rowsEvents.get(i));
							}
						}
					} finally {
						setCompressedData(false);
					}
					disposeList(rowsEvents);
					rowsEvents = list;					
				} else {
					long limit = upper ? eventsCount - index : index;
					List list = createEventsList();
					SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
					opRequest.setNumberOfEvents(limit < 100 ? (int)limit : 100);
					CPULimitation cpuLimitation = new CPULimitation(this.getCpuLimit());
					SearchDataModelOperationResponse res = (upper ? prev(opRequest) : next(opRequest));
					int count = 0;
					try {
						while (!isCancel() && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0 && count < limit) {
							cpuLimitation.processCPU();
							SearchDataModelEvent[] dataEvents = res.getDataEvents();									
							if (dataEvents != null) {
								for (int j = 0; !isCancel() && j < dataEvents.length; j++) {
									SearchDataModelEvent searchDataModelEvent = dataEvents[j];
									list.add(searchDataModelEvent);
								}
							}
			
							count += res.getDataEvents().length;
							if (limit - count < 100) {
								opRequest.setNumberOfEvents((int)(limit - count));
							}
							res = (upper ? prev(opRequest) : next(opRequest));
						}
					} catch (InterruptedException e) {}
					if (list.size() > 1) {
						if (upper) {
							rowsEvents = createEventsList();
							for (int i=list.size();--i >=0;) {
								Object object = list.get(i);
								rowsEvents.add(object);
							}
							disposeList(list);
						} else {
							rowsEvents = list;
						}
					} else {
						rowsEvents = list;
					}					
				}
			}
		}
		percentileDone = true;
	}
	
	protected List createEventsList() {
		return createEventsList(null);
	}
	
	/**
	 * Returns an ArrayList unless optimization is on, the request has a repository, and the count
	 * is unknown or above the threshold. In that case it returns a persisted large-scale list
	 * using this model as event creator and the view sort comparator. Creation errors are logged
	 * and the ArrayList is returned.
	 */
	protected List createEventsList(List existingCollection) {
		List result = null;
		result = new ArrayList();
		if (this.MIN_ROW_EVENTS_FOR_OPTIMIZE >= 0 && 
				getDataResult() != null && getDataResult().getRequest() != null && 
				getDataResult().getRequest().getRepository() != null) {
			long eventsCount = this.eventsCount0();
			if (eventsCount == -1 || eventsCount > MIN_ROW_EVENTS_FOR_OPTIMIZE) {
				try {
					
					LargeScaleListInitRequest initRequest = LargeScaleMapDBRecordsInitRequest.builder().
							setEventCreatorAndComparator(
									this,
									viewInfo.viewSortComparator).
									setExistingCollection(existingCollection).
									setMaxSizeBeforePersisting(MIN_ROW_EVENTS_FOR_OPTIMIZE).build();					
					result = XPLGLargeScaleCollectionsFactory.createLargeScaleList(initRequest);
				} catch (Exception e) {
					this.log.error("Failed to create events list", e);
				}
			}
		}
		return result;
	}
	
	protected String getModelKeyForRepository() {
		return "records";
	}
	
	/**
	 * Only persisted lists implement Disposable; plain lists are left for the garbage collector.
	 */
	protected void disposeList(List list) {
		if (list instanceof Disposable) {
			((Disposable)list).dispose();
		}
	}
	
	public void setLogIds(String[] logIds) {
		this.logIds = logIds;
	}

	public String[] getSources() {
		if (logIds == null) {
			initLogsIds();
		}
		return logIds;
	}
	
	/**
	 * Builds a single-log model that shares this model's resources manager, data result and view
	 * settings.
	 */
	public SearchResultRecordsModel createModelBySource(String source) {
		SearchResultRecordsModel model = new SearchResultRecordsModel();
		model.setResourcesManager(getResourcesManager());
		model.setDataResult(this.getDataResult());
		model.setLogIds(new String[] {source});
		if (this.viewInfo != null) {
			model.setViewInfo(viewInfo);
			model.updateViewData();
		}		
		return model;
	}
	
	/**
	 * Builds a single-log model bounded by a start reference, used as its limit ref, and an end
	 * reference, used as its topRef. Data version checks are skipped, and unlike the other
	 * single-source copy no resources manager is set.
	 */
	public SearchResultDataModel createModelBySource(String source, DataReference startRef, DataReference endRef) {
		SearchResultRecordsModel model = new SearchResultRecordsModel();
		model.setDataResult(this.getDataResult());
		model.setLogIds(new String[] {source});
		if (startRef != null) {
			SearchDataRecordsRef ref = new SearchDataRecordsRef();
			ref.setRef(source, startRef);
			ref.setForward(true);
			model.setLimitRef(ref);
		}
		if (endRef != null) {
			SearchDataRecordsRef ref = new SearchDataRecordsRef();
			ref.setRef(source, endRef);
			ref.setForward(true);
			model.setTopRef(ref);
		}
		model.setIgnoreDataVersionMatch(true);
		if (this.viewInfo != null) {
			model.setViewInfo(viewInfo);
			model.updateViewData();
		}
		return model;
	}
	
	public boolean isIgnoreDataVersionMatch() {
		return ignoreDataVersionMatch;
	}

	public void setIgnoreDataVersionMatch(boolean ignoreDataVersionMatch) {
		this.ignoreDataVersionMatch = ignoreDataVersionMatch;
	}

	public DataReference getDataReferenceBySource(String source, Object ref) {
		if (ref instanceof SearchDataRecordsRef) {
			SearchDataRecordsRef dataRef = (SearchDataRecordsRef) ref;
			return dataRef.getRef(source);
		} else {
			return null;
		}
	}

	
	/**
	 * Builds a multi-log copy for the given ids; view info is set but updateViewData is not
	 * called.
	 */
	public SearchResultRecordsModel createModelBySources(Set<String> logsIds) {
		SearchResultRecordsModel model = new SearchResultRecordsModel();
		model.setResourcesManager(getResourcesManager());
		model.setDataResult(getDataResult());
		model.setLogIds(logsIds.toArray(new String[logsIds.size()]));
		model.setViewInfo(viewInfo);
		return model;
	}

	public void setLogIdToFilterCollection(HashMap logIdToFilterCollection) {
		this.logIdToFilterCollection = logIdToFilterCollection;
	}
	
	public void addLogIdToFilterCollection(String logId, FilterCollection fc) {
		synchronized (logIdToFilterCollection) {
			logIdToFilterCollection.put(logId,fc);
		}
	}
	
	protected void updateExt(SearchDataModelRecordEvent event) {
		updateAcceptedFilters(event);
		updateClientIPExt(event);
	}
	
	/**
	 * For each category of the record's log, adds the first non-blank value among that category's
	 * columns as extension data. Example: ip on columns [2, 5] with column 2 empty uses column 5.
	 */
	protected void updateClientIPExt(SearchDataModelRecordEvent event) {
		SearchResultRecord record = event.getRecResult();
		String logId = record != null && record.getRecord() != null ? record.getLogId() : null;
		if (logId != null) {
			HashMap<String,int[]> categoriesIndexesMap = logsToCategoriesMap.get(logId);
			if (categoriesIndexesMap != null) {
				String categoryKey;
				int[] indexes;
				Iterator<Entry<String, int[]>> iterator = categoriesIndexesMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, int[]> entry = iterator.next();
					categoryKey = entry.getKey();
					indexes = entry.getValue();
					if (record != null && indexes != null) {
						Object obj;
						String text;
						int j;
						for (int i=0; i < indexes.length; i++) {
							j = indexes[i];
							obj = record.getRecord().getFieldAt(j);
							if (obj != null) {
								text = obj.toString();
								if (text.trim().length() > 0) {
									event.addExtData(SearchConstants.getExtDataKey(categoryKey),text);
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lists which filter collections accept the event's record. A single MultiFilter with the
	 * gadget key is expanded into the collections it names. Otherwise the log's own collection is
	 * tested. Accepting collections are added by id and name.
	 */
	protected void updateAcceptedFilters(SearchDataModelRecordEvent event) {
		if (event.getRecResult() == null) {
			return;
		}
		FilterCollection fc = (FilterCollection) logIdToFilterCollection.get(event.getRecResult().getLogId());
		if (fc == null) {
			return;
		}
		List filters = null;
		List multiFilters = fc.getByName("MultiFilter");
		if (multiFilters != null && multiFilters.size() == 1) {
			MultiFilter mf = (MultiFilter) multiFilters.get(0);
			if (mf.getKey() != null && mf.getKey().equals("LogAndFilterGadgetMultiFilterKey")) {
				List filterIds = mf.getFilterCollectionList();
				if (filterIds != null) {
					FilterManager filterManager = mf.getFman();
					if (filterManager != null) {
						String filterId = null;
						FilterCollection tmp = null;
						for (int i=0; i < filterIds.size(); i++) {
							filterId = (String) filterIds.get(i);
							tmp = filterManager.getFilterCollectionById(filterId);
							if (tmp != null) {
								if (filters == null) {
									filters = new ArrayList();
								}
								filters.add(tmp);
							}
						}
					}
				}
			}
		}
		if (filters == null) {
			filters = new ArrayList();
			filters.add(fc);
		}
		List result = null;
		for (int i=0; i < filters.size(); i++) {
			fc = (FilterCollection) filters.get(i);
			if (fc.accept(event.getRecResult().getRecord())) {
				if (result == null) {
					result = new ArrayList();
				}
				SearchObjectIdentityWrapper wrapper = new SearchObjectIdentityWrapper();
				wrapper.setId(fc.getId());
				wrapper.setName(fc.getName());
				result.add(wrapper);
			}
		}
		if (result != null) {
			event.addExtData(SearchConstants.getExtDataKey("Filters"),result);
		}
	}
	
	/**
	 * Consumer side of streaming: updateStreaming adds results to the queue, and this runnable
	 * takes them one at a time on a pool thread. The queue's own monitor guards it.
	 */
	class StreamingLogs implements Runnable {
		protected LinkedList<LogSearchResult> logsResults = new LinkedList<LogSearchResult>();
		protected boolean stoped = false;
		protected LbmLoader lbmLoader = null;
		
		public StreamingLogs() {
			
		}
		
		public void addLogSearchResults(LogSearchResult [] results) {
			synchronized (logsResults) {
				for (int i=0; i < results.length; i++) {
					logsResults.addLast(results[i]);
				}
				logsResults.notify();
			}
		}
		
		public void run() {
			try {
				initShowMaskData();
				LogSearchResult result = null;
				String logId = null;
				SearchResultRecord resRecord = null;
				LogBrowsingManager oldLbm = null;
				// Runs while streaming is on and not paused. doFinishStreaming clears isStreaming,
				// which ends the loop.
				while (!isStoped() && isStreaming() && !isPause()) {
					result = null;
					synchronized (logsResults) {
						if (!logsResults.isEmpty()) {
							result = logsResults.removeFirst();
						} else {
							result = null;
						}
						// An empty queue either finishes streaming when a finish was asked for, or
						// waits up to 200 ms for more results.
						if (!isStoped() && result == null) {
							if (prepareStreamToFinish) {
								doFinishStreaming();
							} else {
								logsResults.wait(200);
							}
						}
					}
					// A log that already has a manager only has its result queued for
					// updateStreamingRecords. A new log is loaded on this thread, and its head
					// goes to the streaming buffer because isStreaming is set.
					if (!isStoped() && result != null) {
						logId = result.getLogId();
						resRecord = (logIdsToSearchRecordsResults == null ? null : (SearchResultRecord) logIdsToSearchRecordsResults.get(logId));
						oldLbm = resRecord == null ? null : (LogBrowsingManager) resRecord.getLbm();
						if (oldLbm != null) {
							if (isStreaming) {
								addStreamingLogSearchResult(result);
							}
						} else {
							lbmLoader = createLbmLoader(logId);
							if (!isStoped()) {
								lbmLoader.run(null);
							}
							lbmLoader = null;
						}
					}
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				log.error("Failed to stream logs", e);
			}
		}
		
		protected boolean isStoped() {
			return stoped || isCancel();
		}
		
		/**
		 * Clears the queue and wakes a waiting run loop so it can see the stop flag, then cancels
		 * a loader that is running.
		 */
		public void stop() {
			stoped = true;
			synchronized (logsResults) {
				logsResults.notifyAll();
				logsResults.clear();
			}
			LbmLoader loader = lbmLoader;
			if (loader != null) {
				loader.stop();
			}
		}
 	}
	
	/**
	 * Disposer task for one proxy manager, queued by createDisposersThreadsUtilization.
	 */
	class ProxyLbmDisposer implements ResourceConsumer {
		protected LogBrowsingManager lbm;
		public void dispose() {
			
		}
		public void run(ResourceConsumptionInfo info) throws Exception {
			lbm.cancelOperation();
			lbm.dispose();
		}

		public void stop() {
			
		}
	}
	
	protected void addStreamingLogSearchResult(LogSearchResult logSearchResult) {
		String lbmId = logSearchResult.getLogId();
		synchronized (streamingLogSearchResults) {
			List<LogSearchResult> list = streamingLogSearchResults.get(lbmId);
			if (list == null) {
				list = new ArrayList<LogSearchResult>();
				streamingLogSearchResults.put(lbmId, list);
			}
			list.add(logSearchResult);
		} 
	}
	
	/**
	 * Takes the oldest waiting result for the log. An empty list is removed, so an empty map means
	 * nothing is waiting.
	 */
	protected LogSearchResult getNextStreamingLogSearchResult(String lbmId) {
		LogSearchResult result = null;
		synchronized (streamingLogSearchResults) {
			List<LogSearchResult> list = streamingLogSearchResults.get(lbmId);
			if (list != null && list.size() > 0) {
				result = list.remove(0);
			} else {
				streamingLogSearchResults.remove(lbmId);
			}
			return result;
		}
	}
	
	/**
	 * Stores the first page of up to 100 events in the non-transient preparedRowsEvents, so a
	 * deserialized copy can show them. The resources manager is disposed afterwards only if it did
	 * not exist before this call.
	 */
	public void preSerialize() {
		boolean resourceShouldBeClosed = this.resourcesManager == null;
		try {
			preparedRowsEvents = new ArrayList();
			this.goStart();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);
			SearchDataModelOperationResponse response = this.next(opRequest);
			SearchDataModelEvent[] dataEvents = response.getDataEvents();
			if (dataEvents != null) {
				for (int i=0; i < dataEvents.length && i < 100; i++) {
					preparedRowsEvents.add(dataEvents[i]);
				}
			}
		} finally {
			if (resourceShouldBeClosed && this.resourcesManager != null) {
				this.resourcesManager.dispose();
			}			
		}
	}
	
	/**
	 * Rebuilds helpers that serialization does not keep, and switches the copy to materialized
	 * mode over the stored first page.
	 */
	public void postSerialize() {
		this.recordsComparator = new SearchResultRecordsComparator();
		if (logIdToFilterCollection == null) {
			logIdToFilterCollection = new HashMap();
		}
		this.multiRecordSearchResultRecords = new HashMap<SearchResultRecord, ArrayList>();
		if (preparedRowsEvents != null) {
			rowsEvents = preparedRowsEvents;
			currentIndex = 0;
		}
	}
	
	/**
	 * Shallow clone with all runtime loading state reset, so the copy loads its own heads and
	 * managers. The limit ref and its validate records are deep-copied so the two models never
	 * share them. Any exception gives null.
	 */
	public Object clone() {
		SearchResultRecordsModel result = null;
		try {
			result = (SearchResultRecordsModel) super.clone();
			if (searchResultRecords != null) {
				result.searchResultRecords = null;
			}
			result.logIdsToSearchRecordsResults = new HashMap();
			result.logIdsToWorkingLogs = new HashMap<String, LogBrowsingManager>();
			result.streamingSearchResultRecords = new ArrayList<SearchResultRecord>();
			result.streamingLogSearchResults = new HashMap<String, List<LogSearchResult>>();
			result.streamingFuture = null;
			result.streamingLogs = null;		
			result.isStreaming = false;
			if (slrm != null) {
				result.slrm = null;
			}
			SearchDataModelRef ref = result.getLimitRef();
			if (ref instanceof SearchDataRecordsRef) {
				SearchDataRecordsRef recordsRef = ((SearchDataRecordsRef) ref).fullClone();
				result.setLimitRef(recordsRef);
				if (recordsRef.getValidateEvent() instanceof SearchResultRecord) {
					SearchResultRecord validateEvent = (SearchResultRecord) recordsRef.getValidateEvent();
					recordsRef.setValidateEvent((Serializable) validateEvent.clone());
					if (recordsRef.getSourcesToValidateEvents() != null) {
						HashMap<String, Serializable> deepCopy = new HashMap<String, Serializable>();
						for (Entry<String, Serializable> entry : recordsRef.getSourcesToValidateEvents().entrySet()) {
							SearchResultRecord sourecValidateEvent = (SearchResultRecord) entry.getValue();
							deepCopy.put(entry.getKey(), (Serializable) sourecValidateEvent.clone());
						}
						recordsRef.setSourcesToValidateEvents(deepCopy);
					}
				}
			}
		} catch (Exception e) {}
		return result;
	}

	public HashSet<String> getFilterLogsIds() {
		return filterLogsIds;
	}

	/**
	 * Clearing forces the next access to reload heads for the new log set.
	 */
	public void setFilterLogsIds(HashSet<String> filterLogsIds) {
		this.filterLogsIds = filterLogsIds;
		this.clear();
	}
	
	public HashSet<String> getLogsWithData() {
		return logsWithData;
	}

	public void setLogsWithData(HashSet<String> logsWithData) {
		this.logsWithData = logsWithData;
	}

	public boolean isStreaming() {
		return isStreaming;
	}

	public void setStreaming(boolean isStreaming) {
		this.isStreaming = isStreaming;
	}

	public void setRef(SearchDataRecordsRef ref) {
		this.ref = ref;
	}

	public SearchDataRecordsRef getTopRef() {
		return topRef;
	}

	public void setTopRef(SearchDataRecordsRef topRef) {
		this.topRef = topRef;
	}
	
	/**
	 * Iterates over the model in pages of 100 from next. The first hasNext moves the model to the
	 * start, so it shares and moves the model's own position. After an empty page it reports no
	 * more elements.
	 */
	public final class SearchModelIterator implements Iterator<Object> {
		protected SearchDataModelEvent[] rowsArr = null;
		int index = 0;
		
		protected void updateRows() {
			ArrayList list = new ArrayList();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);
			CPULimitation cpuLimitation = new CPULimitation(SearchResultRecordsModel.this.getCpuLimit());
			SearchDataModelOperationResponse res = SearchResultRecordsModel.this.next(opRequest);
			try {
				if (!isCancel() && res != null && res.getDataEvents() != null && res.getDataEvents().length > 0) {
					cpuLimitation.processCPU();
					SearchDataModelEvent[] dataEvents = res.getDataEvents();									
					if (dataEvents != null) {
						for (int j = 0; j < dataEvents.length; j++) {
							SearchDataModelEvent searchDataModelEvent = dataEvents[j];
							list.add(searchDataModelEvent);
						}
					}
				}
			} catch (InterruptedException e) {}
			rowsArr = (SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]);
			index = 0;
		}

		@Override
		public boolean hasNext() {
			if (this.rowsArr == null) {
				goStart();
				updateRows();
			} else {
				if (this.rowsArr.length == 0) {
					return false;
				} else {
					if (index >= rowsArr.length) {
						updateRows();
					}
				}
			}
			return rowsArr.length > 0;
		}

		@Override
		public Object next() {
			if (this.hasNext() && index < rowsArr.length) {
				return rowsArr[index++];
			}
			return null;
		}

		@Override
		public void remove() {
			
		}
		
	}

	public SearchDataModelMeta createRecordMetaData(String[] logIds) {
		return getMetaData();
	}

	public SearchDataModelRecordEvent createRecord(String logId, String logRef, long time) {
		return this.createRecord(logId, logRef, time, !this.isCompressedData());
	}
	
	/**
	 * Rebuilds one event from a log id and a data reference key. In compressed mode it builds a
	 * reference-only event. Otherwise it finds or opens the log's manager, moves to the reference
	 * and reads one record. A given time overrides the record's date. Blank input, an unknown
	 * reference or any failure gives null.
	 */
	public SearchDataModelRecordEvent createRecord(String logId, String logRef, long time, boolean forceExpandData) {
		if (logId != null && logId.length() > 0 && logRef != null && logRef.length() > 0) {		
			if (this.isCompressedData() && !forceExpandData) {
				SearchResultRecord rec = new SearchResultRecord();
				DataReference ref = DataReference.createInstanceFromKey(logRef);
				if (ref != null) {
					rec.setDataReference(ref);		
					rec.setLogId(logId);
					rec.setRecordDate(time == -1 ? null : new Date(time));
					 SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(rec);
					 event.setMeta(meta);
					return event;
				} else {
					return null;
				}
			} else {
				// Managers opened here are cached in the head map, so later records of the same
				// log reuse them.
				SearchResultRecord rec = (SearchResultRecord) logIdsToSearchRecordsResults.get(logId);
				LogBrowsingManager lbm = null;
				if (rec == null) {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
					lbmRequest.setLbmId(logId);
					lbmRequest.setDataEventListener(false);
					if (topRef != null) {
						lbmRequest.setUpdateActualRefIds(true);
					}
					try {
						lbm = SiteManagment.getInstance().getLogBrowserManager(logId,lbmRequest);
						if (lbm != null) {
							lbm.setMaskData(!showMaskedData);
							lbm.setUsingProxy(false);
							rec = new SearchResultRecord();
							rec.setLogId(logId);
							rec.setLbm(lbm);	
							logIdsToSearchRecordsResults.put(logId, rec);
						}	
					} catch (Exception e) {
						this.log.error("Failed to createSearchRecordEvent for log " + logId, e);
					}	
				}
				if (rec != null) {
					lbm = rec.getLbm();
					if (lbm != null) {
						DataReference ref = DataReference.createInstanceFromKey(logRef);
						try {
							lbm.getDefaultLinearDataBuilder().getCurrentReference();
							lbm.getDefaultLinearDataBuilder().goTo(ref);
							try {
								LinearDataQuery query = null;
								if (this.reuseDataQuery == null) {
									query = lbm.createQuery(1, 0);
									query.setDataReference(ref);
									query.setFilter(null);
									query.setDoingUpdate(false);
									reuseDataQuery = (LinearDataQuery) query.clone();
								} else {
									query = (LinearDataQuery) reuseDataQuery.clone();
									query.setDataReference(ref);
								}
								RecordsMaskTableModel model = lbm.getEntries(query);
								if (model == null || model.getRowCount() <= 0) {
									return null;
								} else {
									zalmerio.eye.data.Record record = model.getRecordAt(0);
									if (record == null) {
										return null;
									} else {
										rec = (SearchResultRecord) rec.clone();
										rec.setDataReference(ref);
										rec.setRecord(record);										
										int dateColumnIndex = rec.getDateColumnIndex();
										if (lbm != null) {
											RecordMask mask = lbm.getRecordMask();
											if (mask != null) {
												dateColumnIndex = mask.getDateColumnIndex(record);
											}
										}
										if (time == -1) {
											long recordDate = record.getRecordDate();
											Object obj = recordDate != -1 ? new Date(recordDate) : record.getFieldAt(dateColumnIndex);
											if (obj != null && obj instanceof Date) {
												rec.setRecordDate((Date)obj);
											} else {
												rec.setRecordDate(null);
											}
										} else {
											rec.setRecordDate(new Date(time));
											rec.setDateColumnIndex(dateColumnIndex);
										}
										SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(rec);
										event.setMeta(createRecordMetaData(new String[] {logId}));	
										updateExt(event);
										return event;
									}
								}							
							} finally {
								
							}
						} catch (Exception e) {
							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Same lookup as createRecord, but the query asks for original data and only that text is
	 * returned, or null when the record has none.
	 */
	public String getOriginalData(String logId, String logRef) {
		if (logId != null && logId.length() > 0 && logRef != null && logRef.length() > 0) {		
			SearchResultRecord rec = (SearchResultRecord) logIdsToSearchRecordsResults.get(logId);
			LogBrowsingManager lbm = null;
			if (rec == null) {
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
				lbmRequest.setLbmId(logId);
				lbmRequest.setDataEventListener(false);
				if (topRef != null) {
					lbmRequest.setUpdateActualRefIds(true);
				}
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(logId,lbmRequest);
					if (lbm != null) {
						lbm.setMaskData(!showMaskedData);
						lbm.setUsingProxy(false);
						rec = new SearchResultRecord();
						rec.setLogId(logId);
						rec.setLbm(lbm);	
						logIdsToSearchRecordsResults.put(logId, rec);
					}	
				} catch (Exception e) {
					this.log.error("Failed to createSearchRecordEvent for log " + logId, e);
				}	
			}
			if (rec != null) {
				lbm = rec.getLbm();
				if (lbm != null) {
					DataReference ref = DataReference.createInstanceFromKey(logRef);
					try {
						lbm.getDefaultLinearDataBuilder().getCurrentReference();
						lbm.getDefaultLinearDataBuilder().goTo(ref);
						try {
							LinearDataQuery query = null;
							if (this.reuseDataQuery == null) {
								query = lbm.createQuery(1, 0);
								query.setDataReference(ref);
								query.setFilter(null);
								query.setDoingUpdate(false);
								query.setAddOriginalDataToResult(true);
								reuseDataQuery = (LinearDataQuery) query.clone();
							} else {
								query = (LinearDataQuery) reuseDataQuery.clone();
								query.setDataReference(ref);
								query.setAddOriginalDataToResult(true);
							}
							RecordsMaskTableModel model = lbm.getEntries(query);
							if (model == null || model.getRowCount() <= 0) {
								return null;
							} else {
								zalmerio.eye.data.Record record = model.getRecordAt(0);
								if (record == null) {
									return null;
								} else {	
									return (record.getOriginalData() == null ? null : record.getOriginalData().toString());
								}
							}							
						} finally {
							
						}
					} catch (Exception e) {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Accepts an event, or an array whose last three items are the time as a Long or null, the log
	 * id and the reference key. Example: [..., null, "a", "k"] gives a dateless reference-only
	 * event. Other input, or an unparsable key, gives null.
	 */
	public SearchDataModelRecordEvent createRecord(Object obj) {
		SearchDataModelRecordEvent event = null;
		if (obj instanceof SearchDataModelRecordEvent) {
			SearchDataModelRecordEvent tmpEvent = (SearchDataModelRecordEvent) obj;
			event = tmpEvent;
		} else if (obj instanceof Object[]) {
			Object[] arr = (Object[]) obj;
			String logId = (String) arr[arr.length-2];
			String logRef = (String) arr[arr.length-1];
			long time = arr[arr.length-3] == null ? -1 : ((Long) arr[arr.length-3]).longValue();
			if (logId != null && logId.length() > 0 && logRef != null && logRef.length() > 0) {
				SearchResultRecord rec = new SearchResultRecord();
				DataReference ref = DataReference.createInstanceFromKey(logRef);
				if (ref != null) {
					rec.setDataReference(ref);		
					rec.setLogId(logId);
					rec.setRecordDate(time == -1 ? null : new Date(time));
					event = new SearchDataModelRecordEvent(rec);
				}
			}
		}
		return event;
	}
	
	public boolean isCompressedData() {
		return ignoreEventData;
	}

	public void setCompressedData(boolean compressedData) {
		this.ignoreEventData = compressedData;
	}
	
	public boolean isForceExpandEvent() {
		return false;
	}
	
	public void setForceExpandEvent(boolean forceExpandEvent) {
		
	}

	public boolean isLive() {
		return false;
	}

	public List getRowsEvents() {
		return rowsEvents;
	}

	public void setRowsEvents(List rowsEvents) {
		this.rowsEvents = rowsEvents;
	}	
	
	/**
	 * The map is read into a local once, so a concurrent dispose that sets the field to null
	 * cannot fail between the check and the lookup.
	 */
	public SearchDataRecordsLogExternalData getExternalData(String logId) {
		HashMap<String,SearchDataRecordsLogExternalData> logsToExternalData = this.logsToExternalData;
		if (logsToExternalData != null) {
			return logsToExternalData.get(logId);
		}
		return null;
	}
	
	/**
	 * Wraps each log's external references in a cursor. When reading backward, each cursor starts
	 * at its end reference.
	 */
	public void initLogsToExternalData() {
		if (dataResult != null && dataResult.getRequest() != null && allowUseExternal) {
			ExternalSearchDataModel externalDataModel = dataResult.getRequest().getExternalDataModel();
			if (externalDataModel instanceof ExternalSearchRecordsDataModel) {
				ExternalSearchRecordsDataModel externalModel = (ExternalSearchRecordsDataModel) externalDataModel;
				HashMap<String, ExternalSearchRecordsLogData> logsToData = externalModel.getLogsToData();
				if (logsToData != null) {
					HashMap<String,SearchDataRecordsLogExternalData> logsToExternalData = new HashMap<String,SearchDataRecordsLogExternalData>();
					for (Entry<String, ExternalSearchRecordsLogData> entry : logsToData.entrySet()) {
						String logId = entry.getKey();
						ExternalSearchRecordsLogData data = entry.getValue();
						SearchDataRecordsLogExternalData logData = new SearchDataRecordsLogExternalData(logId,data);
						if (!this.forward) {
							logData.goToEndRef();
						}
						logsToExternalData.put(logId, logData);
					}
					this.logsToExternalData = logsToExternalData; 
				}
			}
		}		
	}

	/**
	 * A new model over the same sources, without any loaded state.
	 */
	@Override
	public SearchResultRecordsModel cleanCopy() {
		String[] logIds = this.getSources();
		HashSet<String> logs = new HashSet<String> ();
		if (logIds != null && logIds.length > 0) {
			for (int i=0; i < logIds.length; i++) {
				logs.add(logIds[i]);
			}
		}
		return this.createModelBySources(logs);
	}
	
	public boolean shouldAddLink() {
		return true;
	}
	
	@Override
	public boolean isSupportTimeFrames() {
		return false;
	}

	@Override
	public boolean isSupportTimeFramesStatistics() {
		return true;
	}
}
