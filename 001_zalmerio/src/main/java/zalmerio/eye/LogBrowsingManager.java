package zalmerio.eye;

import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.DefaultLinearRecordsBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.PatternRecordBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.util.XMLUtil;

/** A log as ZalmeRio browses it: its definition (name, id, time zone, record mask, columns shown, filters). */
@Getter
@Setter
public class LogBrowsingManager extends LinearBrowsingManager
{
	protected boolean temporary = false;
	protected String name;
	protected String id;
	protected String description;
	protected String type;
	protected int defaultLeap = 25;
	protected TimeZone timeZone = TimeZone.getDefault();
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
	protected boolean disposed = false;

	public void setID(String id)
	{
		this.id = id;
	}

	/** The records of the log: the files of its logs directory read by its record pattern (built on first use). */
	public LinearDataBuilder getLinearDataBuilder()
	{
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

	/** Lets go of the log's data source (its files); the log is read again from its definition if used after. */
	public void dispose()
	{
		disposed = true;
		LinearDataBuilder builder = linearDataBuilder;
		linearDataBuilder = null;
		if(builder != null && builder.getLinearDataSource() != null) builder.getLinearDataSource().dispose();
	}

	/** The columns of the log; those its record pattern names when its definition names none. */
	public RecordMask getRecordMask()
	{
		if(recordMask.getCulomnsNumber() == 0 && recordPattern != null) recordMask.setColumns(new PatternRecordBuilder(recordPattern, null, timeZone).createColumns());
		return recordMask;
	}

	public RecordsMaskTableModel getFirstEntries(int count) throws Exception
	{
		getLinearDataBuilder().goStart();
		return getNextEntries(count);
	}

	/** Up to count records after the current position, which moves past them. */
	public RecordsMaskTableModel getNextEntries(int count) throws Exception
	{
		return new RecordsMaskTableModel(getRecordMask(), getLinearDataBuilder().getLinearRecordsBuilder().next(count));
	}

	/** Up to count records before the current position (in the log's order), which moves before them. */
	public RecordsMaskTableModel getPrevEntries(int count) throws Exception
	{
		return new RecordsMaskTableModel(getRecordMask(), getLinearDataBuilder().getLinearRecordsBuilder().prev(count));
	}

	public RecordsMaskTableModel getLastEntries(int count) throws Exception
	{
		getLinearDataBuilder().goEnd();
		return getPrevEntries(count);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("LogBrowsingManager");
		setAttribute(elem, "id", id);
		setAttribute(elem, "name", name);
		setAttribute(elem, "description", description);
		setAttribute(elem, "type", type);
		setAttribute(elem, "defaultLeap", String.valueOf(defaultLeap));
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
		if(customization != null) customizationManager.setConfiguration(customization);
		Element filters = XMLUtil.getElementByTagName(elem, "FilterManager");
		if(filters != null) filterManager.setConfiguration(filters, recordMask);
	}

	/** The details of the log only (name, id, type, time zone...), not its columns and filters. */
	public void setInformationConfiguration(Element elem)
	{
		id = elem.getAttribute("id");
		name = elem.getAttribute("name");
		description = XMLUtil.getAttribute(elem, "description", null);
		type = XMLUtil.getAttribute(elem, "type", null);
		defaultLeap = XMLUtil.getAttribute(elem, "defaultLeap", defaultLeap);
		String tz = XMLUtil.getAttribute(elem, "timeZone", "default");
		usingDefaultTimeZone = tz.equals("default");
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
		setInformationConfiguration(elem);
		recordMask.setConfiguration(XMLUtil.getElementByTagName(elem, "RecordMask"));
	}

	protected static void setAttribute(Element elem, String name, String value)
	{
		if(value != null) elem.setAttribute(name, value);
	}
}
