package zalmerio.eye;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.DefaultLinearRecordsBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.PatternRecordBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.ClientDataQueryInfo;
import zalmerio.eye.util.XMLUtil;

/**
 * A log as ZalmeRio browses it: its definition (name, id, time zone, record mask, columns shown, filters). Its records
 * are read through the filter collections its filter manager applies (unless forceNoFilterUsage): a record is read when
 * every filter of each such collection accepts it; with forceSearchResultsUsage, only the records the index search
 * matched (the search results given to its records builder) are read.
 */
@Getter
@Setter
public class LogBrowsingManager extends LinearBrowsingManager
{
	static Logger log = Logger.getLogger(LogBrowsingManager.class);

	protected boolean temporary = false;
	protected String name;
	protected String id;
	protected String description;
	protected String type;
	/**
	 * Kept when the definition has no defaultLeap attribute.
	 */
	protected int defaultLeap = 25;
	protected TimeZone timeZone = TimeZone.getDefault();
	/**
	 * While true, the definition is saved as "default" rather than a zone id, so it follows the
	 * host's default zone when read back.
	 */
	protected boolean usingDefaultTimeZone = true;
	protected String charset;
	protected String sourceTypes;
	protected String sourceTypesGroup;
	protected boolean useQuickFilter;
	protected String recordPattern;
	protected String logsDirectory;
	protected String logsFileNamePattern;
	protected RecordMask recordMask = new RecordMask();
	protected CustomizationManager customizationManager = new CustomizationManager();
	protected FilterManager filterManager = new FilterManager();
	protected LinearDataBuilder linearDataBuilder;
	protected String host;
	protected boolean forceNoFilterUsage;
	protected boolean forceSearchResultsUsage;
	protected boolean addOrigDataToResult;
	protected boolean maskData;
	protected boolean usingProxy;
	protected boolean textIndexed;
	protected boolean online = true;
	protected ClientDataQueryInfo clientQueryInfo;
	protected boolean disposed;
	/**
	 * No accessors are generated. Only cancelOperation sets it and read clears it. It is volatile
	 * so that a set from another thread stops the read loop.
	 */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	protected volatile boolean cancel;

	/**
	 * Sets the same field as lombok's setId.
	 */
	public void setID(String id)
	{
		this.id = id;
	}

	/** The records of the log: the files of its logs directory read by its record pattern (built on first use). */
	public LinearDataBuilder getLinearDataBuilder()
	{
		// Built only when both the directory and the pattern are known, then kept until dispose().
		// Otherwise the builder that was set is returned, possibly null.
		if(linearDataBuilder == null && logsDirectory != null && recordPattern != null)
		{
			PatternRecordBuilder recordBuilder = new PatternRecordBuilder(recordPattern, new MultiFilesDataSource(logsDirectory, logsFileNamePattern, charset), timeZone);
			DefaultLinearRecordsBuilder recordsBuilder = new DefaultLinearRecordsBuilder();
			recordsBuilder.setLinearRecordBuilder(recordBuilder);
			DefaultLinearDataBuilder dataBuilder = new DefaultLinearDataBuilder();
			dataBuilder.setLinearRecordsBuilder(recordsBuilder);
			linearDataBuilder = dataBuilder;
		}
		return linearDataBuilder;
	}

	public LinearDataBuilder getDefaultLinearDataBuilder()
	{
		return getLinearDataBuilder();
	}

	/** Lets go of the log's data source (its files); the log is read again from its definition if used after. */
	public void dispose()
	{
		disposed = true;
		// The field is cleared before the source is disposed, so a later getLinearDataBuilder()
		// builds a fresh builder from the definition.
		LinearDataBuilder builder = linearDataBuilder;
		linearDataBuilder = null;
		if(builder != null && builder.getLinearDataSource() != null) builder.getLinearDataSource().dispose();
	}

	/** The columns of the log; those its record pattern names when its definition names none. */
	public RecordMask getRecordMask()
	{
		// Columns come from the pattern only while the mask has none. They are stored in the mask,
		// so later calls reuse them.
		if(recordMask.getCulomnsNumber() == 0 && recordPattern != null) recordMask.setColumns(new PatternRecordBuilder(recordPattern, null, timeZone).createColumns());
		return recordMask;
	}

	public RecordsMaskTableModel getFirstEntries(int count)
	{
		try
		{
			// Failing to reach the start gives null, as a failed read does.
			getLinearDataBuilder().goStart();
		}
		catch(Exception e)
		{
			log.error("Failed to go to the start of log " + id, e);
			return null;
		}
		return getNextEntries(count);
	}

	/** Up to count records after the current position, which moves past them. */
	public RecordsMaskTableModel getNextEntries(int count)
	{
		// No extra filter is given here, but the applied filter collections still apply.
		return read(count, true, null, addOrigDataToResult);
	}

	/** Up to count records before the current position (in the log's order), which moves before them. */
	public RecordsMaskTableModel getPrevEntries(int count)
	{
		return read(count, false, null, addOrigDataToResult);
	}

	public RecordsMaskTableModel getLastEntries(int count)
	{
		// Reads back from the end of the log, without updating the source first.
		return getLastEntries(count, null, false, null);
	}

	/** Up to count records from the referenced one (the current position when null), through the filter too (if any). */
	public RecordsMaskTableModel getNextEntries(int count, FilterCollection filter, boolean doingUpdate, DataReference ref)
	{
		// Offset 0: reading starts right at the reference or the current position.
		LinearDataQuery query = createQuery(count, 0);
		query.setFilter(filter);
		query.setDoingUpdate(doingUpdate);
		query.setDataReference(ref);
		return getEntries(query);
	}

	/** Up to count records before the referenced one (the current position when null), through the filter too (if any). */
	public RecordsMaskTableModel getPrevEntries(int count, FilterCollection filter, boolean doingUpdate, DataReference ref)
	{
		// Not toEnd, so a null reference reads back from the current position, not from the end.
		return goTo(ref, doingUpdate, false) ? read(count, false, filter, addOrigDataToResult) : null;
	}

	/** The last count records before the referenced position (the end of the log when null), through the filter too (if any). */
	public RecordsMaskTableModel getLastEntries(int count, FilterCollection filter, boolean doingUpdate, DataReference ref)
	{
		// With a null reference, this reads back from the end. Count 10 then gives the last 10
		// accepted records, oldest first.
		return goTo(ref, doingUpdate, ref == null) ? read(count, false, filter, addOrigDataToResult) : null;
	}

	/** A read of count records after skipping offset ones, from the current position. */
	public LinearDataQuery createQuery(int count, int offset)
	{
		LinearDataQuery query = new LinearDataQuery(count, offset);
		query.setAddOriginalDataToResult(addOrigDataToResult);
		return query;
	}

	/** The records the query reads, after which the position is past them. */
	public RecordsMaskTableModel getEntries(LinearDataQuery query)
	{
		if(!goTo(query.getDataReference(), query.isDoingUpdate(), false)) return null;
		try
		{
			LinearRecordBuilder recordBuilder = getLinearDataBuilder().getLinearRecordsBuilder().getLinearRecordBuilder();
			// The offset skips raw records without filtering them, and it stops early at the end
			// of the data.
			for(int i = 0; i < query.getOffset() && recordBuilder.next() != null; i++);
		}
		catch(Exception e)
		{
			log.error("Failed to read the records of log " + id, e);
			return null;
		}
		// Uses the query's own choice about original data, not the log's addOrigDataToResult.
		return read(query.getCount(), true, query.getFilter(), query.isAddOriginalDataToResult());
	}

	/** Brings the data source up to date (doingUpdate) and goes to the reference (if any) or the end; false if it failed. */
	protected boolean goTo(DataReference ref, boolean doingUpdate, boolean toEnd)
	{
		try
		{
			LinearDataSource source = getLinearDataBuilder().getLinearDataSource();
			// The source is updated before moving, so the move works on the updated data.
			if(doingUpdate && source != null) source.update();
			// A reference wins over toEnd. With neither, the position stays where it is.
			if(ref != null) getLinearDataBuilder().goTo(ref);
			else if(toEnd) getLinearDataBuilder().goEnd();
			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to go to " + ref + " in log " + id, e);
			return false;
		}
	}

	/**
	 * Up to count records after (forward) or before the position, in the log's order, that the applied filter
	 * collections, the given one and the forced search results accept; the position moves past (before) those read.
	 * A read that fails is logged and gives null.
	 */
	protected RecordsMaskTableModel read(int count, boolean forward, FilterCollection filter, boolean addOriginalData)
	{
		// Cleared at the start, so a cancelOperation made before a read begins does not stop that
		// read.
		cancel = false;
		LinearRecordsBuilder recordsBuilder = getLinearDataBuilder().getLinearRecordsBuilder();
		// With forceNoFilterUsage or no filter manager, only the given filter applies.
		List<FilterCollection> filters = forceNoFilterUsage || filterManager == null ? new ArrayList<>() : filterManager.getAppliedFilterCollections();
		if(filter != null) filters.add(filter);
		// Search results restrict the read only when forced. Otherwise they are ignored.
		LogSearchResults searchResults = forceSearchResultsUsage ? recordsBuilder.getSearchResults() : null;
		List<Record> result = new ArrayList<>();
		LogRecord record;
		try
		{
			// Stops at count accepted records (not count scanned), at a cancel, or at the end of
			// the data. Count 0 reads nothing and leaves the position where it is.
			while(result.size() < count && !cancel && (record = forward ? recordsBuilder.getLinearRecordBuilder().next() : recordsBuilder.getLinearRecordBuilder().prev()) != null)
			{
				if(accept(record, filters, searchResults))
				{
					// The original text is kept only when it is asked for.
					if(!addOriginalData) record.setOriginalData(null);
					result.add(record);
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to read the records of log " + id, e);
			return null;
		}
		// Reading backwards collects the newest record first. Reversing restores log order:
		// reading back over records 7, 8 and 9 yields 9, 8, 7, which is returned as 7, 8, 9.
		if(!forward) Collections.reverse(result);
		// getRecordMask may fill the columns from the pattern at this point.
		return new RecordsMaskTableModel(getRecordMask(), result);
	}

	protected boolean accept(LogRecord record, List<FilterCollection> filters, LogSearchResults searchResults)
	{
		// A record outside the forced search results is rejected before any filter is tried. With
		// no results and no filters, every record is accepted.
		if(searchResults != null && !searchResults.contains(record.getDataReference())) return false;
		for(FilterCollection collection : filters) if(!collection.accept(record)) return false;
		return true;
	}

	/** Stops the read in progress. */
	public void cancelOperation()
	{
		// The read stops before its next record and returns the records accepted so far, not null.
		cancel = true;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("DataBrowsingManager");
		// classKey names the class the definition is loaded back as.
		elem.setAttribute("classKey", "LogBrowsingManager");
		setAttribute(elem, "id", id);
		setAttribute(elem, "name", name);
		setAttribute(elem, "description", description);
		setAttribute(elem, "type", type);
		setAttribute(elem, "defaultLeap", String.valueOf(defaultLeap));
		// "default" is read back at setInformationConfiguration as using the host's default zone.
		setAttribute(elem, "timeZone", usingDefaultTimeZone ? "default" : timeZone.getID());
		setAttribute(elem, "charset", charset);
		setAttribute(elem, "sourceTypes", sourceTypes);
		setAttribute(elem, "recordPattern", recordPattern);
		setAttribute(elem, "logsDirectory", logsDirectory);
		setAttribute(elem, "logsFileNamePattern", logsFileNamePattern);
		elem.appendChild(recordMask.getConfiguration(doc));
		if(customizationManager != null) elem.appendChild(customizationManager.getConfiguration(doc));
		if(filterManager != null) elem.appendChild(filterManager.getConfiguration(doc));
		return elem;
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) throws Exception
	{
		setInformationConfiguration(elem);
		recordMask.setConfiguration(XMLUtil.getElementByTagName(elem, "RecordMask"));
		Element customization = XMLUtil.getElementByTagName(elem, "CustomizationManager");
		// Without a CustomizationManager element, the current customization is kept.
		if(customization != null) customizationManager.setConfiguration(customization);
		Element filters = XMLUtil.getElementByTagName(elem, "FilterManager");
		// Filters are read after the record mask, because they are built against its columns.
		if(filters != null) filterManager.setConfiguration(filters, recordMask);
	}

	/** The details of the log only (name, id, type, time zone...), not its columns and filters. */
	public void setInformationConfiguration(Element elem)
	{
		// Read with DOM getAttribute, so a missing id or name becomes "", unlike the attributes
		// below that default to null.
		id = elem.getAttribute("id");
		name = elem.getAttribute("name");
		description = XMLUtil.getAttribute(elem, "description", null);
		type = XMLUtil.getAttribute(elem, "type", null);
		// A missing attribute keeps the current value, initially 25.
		defaultLeap = XMLUtil.getAttribute(elem, "defaultLeap", defaultLeap);
		String tz = XMLUtil.getAttribute(elem, "timeZone", "default");
		usingDefaultTimeZone = tz.equals("default");
		// TimeZone.getTimeZone gives GMT for an id it does not know.
		timeZone = usingDefaultTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
		charset = XMLUtil.getAttribute(elem, "charset", null);
		sourceTypes = XMLUtil.getAttribute(elem, "sourceTypes", null);
		recordPattern = XMLUtil.getAttribute(elem, "recordPattern", null);
		logsDirectory = XMLUtil.getAttribute(elem, "logsDirectory", null);
		logsFileNamePattern = XMLUtil.getAttribute(elem, "logsFileNamePattern", null);
	}

	/** The static data of the log: its details and columns. */
	public void setStaticConfiguration(Element elem)
	{
		// Unlike setConfiguration, this reads neither the customization nor the filters.
		setInformationConfiguration(elem);
		recordMask.setConfiguration(XMLUtil.getElementByTagName(elem, "RecordMask"));
	}

	protected static void setAttribute(Element elem, String name, String value)
	{
		// Null values are left out, and reading back gives their defaults.
		if(value != null) elem.setAttribute(name, value);
	}
}
