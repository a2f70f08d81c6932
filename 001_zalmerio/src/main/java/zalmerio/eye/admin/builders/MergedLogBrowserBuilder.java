/*
 * Collects the settings for a merged log browser (name, id, type, time zone, charset, source
 * types, and either the ids of the logs to merge or ready-made external browsers), then writes
 * them into a MergedLogBrowserManager when updateBuilder is called. updateBuilder also derives the
 * merged column layout from the source browsers. The layout is a RecordMask plus a MergeIndexing
 * whose descriptors map each merged column back to a column index per log id. It then wires a
 * MultiLogBrowsingDataSource into a record builder, a records builder and a data builder, and
 * attaches a customization manager and, optionally, a combined filter manager.
 * updateAutomaticBuilder runs that full build first, then swaps in a layout that folds same-named,
 * same-typed columns together and assigns default background colors per log.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergeLinearRecordsBuilder;
import zalmerio.eye.merge.MergeRecordBuilder;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergedLogBrowserBuilder extends LogBrowserBuilder
{

    /**
     * Type string the no-argument constructor assigns through setType, so every builder starts as
     * a merge log unless setType is called later.
     */
    public static final String MERGE_LOG_TYPE = "MergeLog";


    /**
     * Manager that the update methods write into. The no-argument constructor creates a fresh one,
     * and the other constructor and setMergeLogBrowserManager replace it.
     */
    protected MergedLogBrowserManager logbow = null;

    protected String logname = null;

    protected String logid = null;

    protected String logType = null;

    /**
     * Changed together with isDefaultTimeZone by setTimeZoneId; both are copied to the manager by
     * updateBuilder and updateOnlyExtraInformation.
     */
    protected TimeZone timezone = TimeZone.getDefault();

    protected boolean isDefaultTimeZone = true;

    protected String logdesc = null;

    /**
     * Ids of the logs to merge, passed to the manager only when externalLbms is null.
     */
    protected String[] logsid = null;

    protected LogBrowsingManager[] externalLbms = null;

    /**
     * Kept as text and converted with Integer.parseInt in updateBuilder, so a non-numeric value
     * makes that call throw NumberFormatException.
     */
    protected String logBrowserDefaultLeap;

    protected String charset;

    protected boolean useQuickFilter = false;


    protected HashSet applicationsIds = new HashSet();

    protected String sourceTypes = null;

    protected String sourceTypesGroup = null;

    /**
     * When true, updateBuilder ends by gathering the filter collections of every source browser
     * into the merged browser.
     */
    protected boolean useMergeFilterManager = false;


    public MergedLogBrowserBuilder()
    {
        this.logbow = new MergedLogBrowserManager();
        this.logBrowserDefaultLeap = "25";
        this.charset = null;
        this.setType(MERGE_LOG_TYPE);
    }


    /**
     * Runs the no-argument constructor first so the defaults (leap "25", null charset, merge log
     * type) still apply; the manager it creates is then replaced by the given one.
     */
    public MergedLogBrowserBuilder(MergedLogBrowserManager _logbow)
    {
        this();
        this.logbow = _logbow;
    }


    public void setLogsToMergeIds(String[] _logsid)
    {
        this.logsid = _logsid;
    }


    public String[] getLogsToMergeIds()
    {
        return this.logsid;
    }


    public void setID(String id)
    {
        this.logid = id;
    }


    public void setType(String type)
    {
        this.logType = type;
    }


    public boolean isUseQuickFilter()
    {
        return useQuickFilter;
    }


    public void setUseQuickFilter(boolean useQuickFilter)
    {
        this.useQuickFilter = useQuickFilter;
    }


    /**
     * Builds an id from the current time in whole seconds, cast to int, prefixed by the builder's
     * name or else the manager's name, with spaces turned into underscores. Example: name "My Log"
     * at second 1234 gives "My_Log_1234". A null or blank name gives just the number. Two calls in
     * the same second with the same name return the same id.
     */
    public String generateID()
    {
        String result = String.valueOf((int) (System.currentTimeMillis() / 1000));
        String name = this.logname;
        if (name == null)
            name = logbow.getName();
        if ((name != null) && (name.trim().length() > 0))
        {
            name = name.replaceAll(" ", "_");
            result = name + "_" + result;
        }
        return result;
    }


    /**
     * Pushes only the time zone, charset and source-type settings to the manager, leaving its
     * columns, data source and customization untouched.
     */
    public void updateOnlyExtraInformation()
    {
        this.logbow.setTimeZone(this.timezone);
        this.logbow.setUsingDefaultTimeZone(this.isDefaultTimeZone);
        this.logbow.setCharset(this.charset);
        this.logbow.setSourceTypes(this.sourceTypes);
        this.logbow.setSourceTypesGroup(this.sourceTypesGroup);
    }


    public void updateBuilder() throws ZalmerioBuilderException
    {
        logbow.setName(logname);
        logbow.setDescription(logdesc);
        logbow.setType(logType);
        // A null or empty id is replaced by a generated one and stored back in logid, so later
        // updates reuse that id.
        if ((logid == null) || (logid.equals("")))
            logid = generateID();
        logbow.setID(logid);
        logbow.setDefaultLeap(Integer.parseInt(this.logBrowserDefaultLeap));

        logbow.setTimeZone(timezone);
        logbow.setUsingDefaultTimeZone(this.isDefaultTimeZone);
        // External browsers, when present, take precedence and the ids in logsid are not passed
        // on.
        if (this.externalLbms != null)
        {
            logbow.setExternalLogBrowsers(externalLbms);
        }
        else
        {
            logbow.setLogBrowsersIds(logsid);
        }
        logbow.setCharset(this.charset);
        logbow.setUseQuickFilter(this.useQuickFilter);
        this.logbow.setSourceTypes(this.sourceTypes);
        this.logbow.setSourceTypesGroup(this.sourceTypesGroup);
        // Built only after the browsers or ids are handed to the manager above, because the naive
        // mask reads the manager's browser list.
        BuildersColumnsInfo info = initNaiveMergeRecordMask();
        RecordMask mrm = info.getRecordMask();
        MergeIndexing mergeIndexing = info.getMergeIndexing();
        logbow.setRecordMask(mrm);
        MultiLogBrowsingDataSource ds = new MultiLogBrowsingDataSource();
        ds.setMergeColumns(mergeIndexing);
        ds.setMergeBrowsingInfo(logbow.getMergeBrowserInfo());
        ds.setDateIndex(mrm.getDateColumnIndex());
        ds.setDataViewMode(1);
        // Called after the merge columns, browsing info, date index and view mode are set on the
        // data source.
        ds.init();
        // The record builder reads from the data source; the records builder wraps it; the data
        // builder wraps that. The three protected factory methods below let a subclass swap any
        // layer.
        LinearDataBuilder linearDataBuilder = createLinearDataBuilder(createLinearRecordsBuilder(createLogRecordBuilder(ds)));
        logbow.setLinearDataBuilder(linearDataBuilder);
        // No indexing is passed, so every column gets a visible position equal to its own index.
        MergeCustomizationManager mcm = initCustomizationManager(mrm.getCulomnsNumber());
        logbow.setCustomizationManager(mcm);
        //set filter manager
        initFilterManager();
    }


    /**
     * Adds a clone of every FilterCollection held by each source browser's filter manager to the
     * merged browser's existing filter manager, or to a new one if it has none. It then clears the
     * active filter. Runs only when the flag is set and the manager has at least one source
     * browser. Items that are not FilterCollection instances are skipped. Any exception is logged
     * rather than thrown, so updateBuilder still completes.
     */
    private void initFilterManager()
    {
        if (isUseMergeFilterManager() && logbow != null)
        {
            try
            {
                LogBrowsingManager[] logBrowsers = logbow.getLogBrowsers();
                if (ArrayUtils.isNotEmpty(logBrowsers))
                {
                    FilterManager filtermang = logbow.getFilterManager() == null ? new FilterManager() : logbow.getFilterManager();
                    for (LogBrowsingManager logBrowsingManager : logBrowsers)
                    {
                        FilterManager filterManager = logBrowsingManager.getFilterManager();
                        if (filterManager != null)
                        {
                            List filterCollections = filterManager.getFilterCollections();
                            if (CollectionUtils.isNotEmpty(filterCollections))
                            {
                                for (Object obj : filterCollections)
                                    if (obj instanceof FilterCollection)
                                    {
                                        FilterCollection filterCollection = (FilterCollection) obj;
                                        filtermang.addFilterCollection((FilterCollection) filterCollection.clone());
                                    }
                            }
                        }
                    }
                    // Leaves no filter active after the merge.
                    filtermang.setActiveFilterId(null);
                    logbow.setFilterManager(filtermang);
                }
            }
            catch (Exception e)
            {
                log.error("Error on creating filter manager for merged log browser " + logbow.getId(), e);
            }
        }
    }


    protected LinearDataBuilder createLinearDataBuilder(LinearRecordsBuilder recordsBuilder)
    {
        DefaultLinearDataBuilder dataBuilder = new DefaultLinearDataBuilder();
        dataBuilder.setLinearRecordsBuilder(recordsBuilder);
        return dataBuilder;
    }


    protected LinearRecordsBuilder createLinearRecordsBuilder(LinearRecordBuilder recordBuilder)
    {
        MergeLinearRecordsBuilder builder = new MergeLinearRecordsBuilder();
        builder.setLinearRecordBuilder(recordBuilder);
        return builder;
    }


    /**
     * The record builder gets the shared data source; records and data builders above only wrap
     * this object.
     */
    protected LinearRecordBuilder createLogRecordBuilder(MultiLogBrowsingDataSource ds)
    {
        MergeRecordBuilder builder = new MergeRecordBuilder();
        builder.setDataSource(ds);
        return builder;
    }


    public void setName(String name)
    {
        this.logname = name;
    }


    public void setLogDescription(String desc)
    {
        this.logdesc = desc;
    }


    /**
     * The literal "default" selects the JVM's default zone and marks it as default; any other id
     * goes through TimeZone.getTimeZone, which returns GMT for an id it does not recognize.
     * Example: "Europe/Paris" sets that zone with the flag false, while "nonsense" sets GMT with
     * the flag false.
     */
    public void setTimeZoneId(String timzup)
    {
        TimeZone tz = null;
        if (timzup != null && timzup.equals("default"))
        {
            tz = TimeZone.getDefault();
            this.isDefaultTimeZone = true;
        }
        else
        {
            tz = TimeZone.getTimeZone(timzup);
            this.isDefaultTimeZone = false;
        }
        if (tz == null)
            return;
        this.timezone = tz;
    }


    /**
     * Applies the given time zone id directly to the given log browser.
     *
     * @param lbm
     * @param timzup
     */
    public void setTimeZoneId(LogBrowsingManager lbm, String timzup)
    {
        TimeZone tz = null;
        if (timzup != null && timzup.equals("default"))
        {
            tz = TimeZone.getDefault();
            lbm.setUsingDefaultTimeZone(true);
        }
        else
        {
            tz = TimeZone.getTimeZone(timzup);
            lbm.setUsingDefaultTimeZone(false);
        }
        if (tz == null)
            return;
        lbm.setTimeZone(tz);
    }


    public String getCharset()
    {
        return this.charset;
    }


    public void setCharset(String charset)
    {
        this.charset = charset;
    }


    /**
     * Builds a merged record mask in which columns of the same type and name
     * from the logs to merge are combined into one column.
     */ 
    public BuildersColumnsInfo initAutomaticMergeRecordMask()
    {
        BuildersColumnsInfo info = initNaiveMergeRecordMask();
        RecordMask mergemask = info.getRecordMask();
        MergeIndexing mergeIndexing = info.getMergeIndexing();
        int number = mergemask.getCulomnsNumber();
        HashSet set = new HashSet();
        ArrayList masks = new ArrayList(number);
        ArrayList descriptorsList = new ArrayList(number);
        MaskColumn tmc = null;
        ArrayList otherMC = new ArrayList();
        ArrayList otherDesc = new ArrayList();
        MergeDescriptor mcDes;
        MergeDescriptor tempDes;
        int x;
        for (int i = 0; i < number; i++)
        { // for each data column
            MaskColumn mc = mergemask.getMaskColumn(i);
            // The set holds columns already placed or absorbed; a later column absorbed here is
            // skipped when the loop reaches it.
            if (!set.contains(mc))
            {
                if (mc instanceof StringMask && mc.getName().equalsIgnoreCase("Text") || mc instanceof NumberMask && mc.getName().equalsIgnoreCase("Number"))
                {
                    set.add(mc);
                    masks.add(mc);
                    descriptorsList.add(mergeIndexing.getDescriptorAt(i));
                }
                else
                {
                    if (mc instanceof DateMask)
                    {
                        set.add(mc);
                        masks.add(mc);
                        descriptorsList.add(mergeIndexing.getDescriptorAt(i));
                    }
                    // rest of columns
                    for (int t = i + 1; t < number; t++)
                    {
                        tmc = mergemask.getMaskColumn(t);
                        // check type and name
                        if (mc.getType().equals(tmc.getType()) && mc.getName().equals(tmc.getName()))
                        {
                            mc.mergeWithColumn(tmc);
                            if (!set.contains(mc))
                            {
                                set.add(mc);
                                masks.add(mc);
                            }
                            x = masks.indexOf(mc);
                            mc.mergeWithColumn(tmc);
                            set.add(tmc);
                            // On the first match the column was just appended to masks, with no
                            // descriptor yet at that position, so its own descriptor is appended.
                            // On later matches the descriptor already stored at the same position
                            // is reused.
                            if (x > -1 && x < descriptorsList.size())
                                mcDes = (MergeDescriptor) descriptorsList.get(x);
                            else
                            {
                                mcDes = mergeIndexing.getDescriptorAt(i);
                                descriptorsList.add(mcDes);
                            }
                            tempDes = mergeIndexing.getDescriptorAt(t);
                            mergeDescriptors(mcDes, tempDes);
                        }
                    }
                    // A column that matched nothing is held back and appended after all kept and
                    // merged columns, so unmatched columns move to the end of the layout.
                    if (!set.contains(mc))
                    {
                        otherMC.add(mc);
                        otherDesc.add(mergeIndexing.getDescriptorAt(i));
                    }
                }
            }
        }
        for (int i = 0; i < otherMC.size(); i++)
        {
            MaskColumn mc = (MaskColumn) otherMC.get(i);
            set.add(mc);
            masks.add(mc);
            descriptorsList.add(otherDesc.get(i));
        }
        // Builds a fresh mask and indexing whose column and descriptor arrays line up index for
        // index.
        MaskColumn[] columns = new MaskColumn[masks.size()];
        columns = (MaskColumn[]) masks.toArray(columns);
        RecordMask newMask = new RecordMask();
        newMask.setColumns(columns);
        mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[descriptorsList.size()];
        for (int i = 0; i < descriptorsList.size(); i++)
            descriptors[i] = (MergeDescriptor) descriptorsList.get(i);
        mergeIndexing.setDescriptors(descriptors);
        return new BuildersColumnsInfo(newMask, mergeIndexing);
    }


    /**
     * Copies each log's column mapping and visibility from source into target, skipping logs that
     * target already maps (getIndexForLog returning -1 means no mapping yet), so target's existing
     * entries win.
     */
    private void mergeDescriptors(MergeDescriptor target, MergeDescriptor source)
    {
        Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
        String id;
        int index;
        while (iter.hasNext())
        {
            id = (String) iter.next();
            index = source.getIndexForLog(id);
            if (target.getIndexForLog(id) == -1)
            {
                target.setLogMappingToRecord(id, index);
                target.setLogColumnVisible(id, source.isLogVisible(id));
            }
        }
    }


    /**
     * Clones every column of every source browser into one flat list in browser order, each with a
     * descriptor mapping that browser's id to the column's original index. A DateMask at a
     * browser's date index is instead shared: the first one found is cloned into position 0, and
     * each later browser only adds its mapping to that one descriptor. Example: A [date, msg] and
     * B [level, date] with date index 1 give [date(A:0, B:1), A.msg, B.level].
     */
    protected BuildersColumnsInfo initNaiveMergeRecordMask()
    {
        LogBrowsingManager[] loglist = logbow.getLogBrowsers();
        RecordMask mergemask = null;
        RecordMask logrec = null;
        CustomizationManager customizationManager = null;
        int colnum = 0;
        MaskColumn tmc = null;
        LogBrowsingManager lbm = null;
        ArrayList cols = new ArrayList();
        MergeDescriptor dateDescriptor = null;
        HashMap maskToDescriptor = new HashMap();
        for (int i = 0; i < loglist.length; i++)
        { // each log
            lbm = loglist[i];
            logrec = lbm.getRecordMask();
            customizationManager = lbm.getCustomizationManager();
            colnum = logrec.getCulomnsNumber();
            for (int t = 0; t < colnum; t++)
            { // each column
                MaskColumn mc = logrec.getMaskColumn(t);
                // A DateMask that is not the browser's date column is treated as an ordinary
                // column.
                if (mc instanceof DateMask && t == logrec.getDateColumnIndex())
                {
                    if (dateDescriptor == null)
                    {
                        dateDescriptor = new MergeDescriptor();
                        tmc = (MaskColumn) mc.cloneMaskCol();
                        // Inserting at position 0 keeps the merged date first even when the first
                        // browser's date column is not its first column. If no browser has one,
                        // nothing is inserted.
                        cols.add(0, tmc);
                        maskToDescriptor.put(tmc, dateDescriptor);
                    }
                    dateDescriptor.setLogMappingToRecord(lbm.getId(), t);
                }
                else
                {
                    tmc = (MaskColumn) mc.cloneMaskCol();
                    cols.add(tmc);
                    MergeDescriptor temp = new MergeDescriptor();
                    temp.setLogMappingToRecord(lbm.getId(), t);
                    // A column the browser's customization hides (index -1) is marked hidden for
                    // that log. With no customization manager the visibility is left as the
                    // descriptor's default.
                    if (customizationManager != null)
                    {
                        int index = customizationManager.getCustomizedColFromIndex(t);
                        temp.setLogColumnVisible(lbm.getId(), index != -1);
                    }
                    maskToDescriptor.put(tmc, temp);
                }
            }
        }
        mergemask = new RecordMask();
        MaskColumn[] colsArr = new MaskColumn[cols.size()];
        colsArr = (MaskColumn[]) cols.toArray(colsArr);
        mergemask.setColumns(colsArr);
        MergeIndexing mergeIndexing = new MergeIndexing();
        MergeDescriptor[] descriptors = new MergeDescriptor[colsArr.length];
        for (int i = 0; i < colsArr.length; i++)
            descriptors[i] = (MergeDescriptor) maskToDescriptor.get(colsArr[i]);
        mergeIndexing.setDescriptors(descriptors);
        return new BuildersColumnsInfo(mergemask, mergeIndexing);
    }


    protected MergeCustomizationManager initCustomizationManager(int numColumns)
    {
        return initCustomizationManager(numColumns, null);
    }


    /**
     * Maps each physical column to itself and gives visible columns consecutive virtual positions,
     * with hidden ones getting -1. A column counts as hidden only if its descriptor exists and
     * reports not visible. A null indexing, a null descriptor or an exception while fetching it
     * leaves the column visible. Example: four columns with column 1 hidden give physical
     * [0,1,2,3] and virtual [0,-1,1,2].
     */
    protected MergeCustomizationManager initCustomizationManager(int numColumns, MergeIndexing indexing)
    {
        MergeCustomizationManager mcm = new MergeCustomizationManager();
        int[] physical = new int[numColumns];
        int[] virtual = new int[numColumns];
        int index = 0;
        int virtualIndex;
        int colIndex;
        for (int i = 0; i < numColumns; i++)
        {
            physical[i] = i;
            boolean visible = true;
            if (indexing != null)
            {
                try
                {
                    MergeDescriptor desc = indexing.getDescriptorAt(i);
                    if (desc != null && !desc.isVisible())
                        visible = false;
                }
                catch (Exception e)
                {
                }
            }
            colIndex = i;
            // hidden columns get virtual index -1
            if (visible)
            {
                virtualIndex = index;
                index++;
            }
            else
                virtualIndex = -1;
            virtual[colIndex] = virtualIndex;
        }
        mcm.setCustomizationColumns(physical, virtual);
        return mcm;
    }


    public MergeCustomizationManager initCustomizationManager(RecordMask mergemask)
    {
        return initCustomizationManager(mergemask, null);
    }


    public MergeCustomizationManager initCustomizationManager(RecordMask mergemask, MergeIndexing indexing)
    {
        return initCustomizationManager(mergemask.getCulomnsNumber(), indexing);
    }


    public MergedLogBrowserManager getMergeLogBrowser()
    {
        return this.logbow;
    }


    public void setMergeLogBrowserManager(MergedLogBrowserManager logbow)
    {
        this.logbow = logbow;
    }


    /**
     * Only constructs a builder, which runs the default-manager setup and nothing else.
     */
    public static void main(String[] args)
    {
        new MergedLogBrowserBuilder();
    }


    public HashSet getApplicationsIds()
    {
        return applicationsIds;
    }


    public void setApplicationsIds(HashSet applicationsIds)
    {
        this.applicationsIds = applicationsIds;
    }


    public LogBrowsingManager[] getExternalLbms()
    {
        return externalLbms;
    }


    public void setExternalLbms(LogBrowsingManager[] externalLbms)
    {
        this.externalLbms = externalLbms;
    }


    /**
     * Runs the full updateBuilder first, which sets ids, the data source and the naive layout. It
     * then replaces the manager's record mask with the automatic layout. The descriptors of the
     * indexing returned by MergeAdminHelper are overwritten with the automatic ones, copied into a
     * new array. A customization manager honoring their visibility is then attached. Finally,
     * default background colors are assigned to the log ids in order and the legend is refreshed.
     */
    public void updateAutomaticBuilder() throws Exception
    {
        this.updateBuilder();
        MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager) this.getMergeLogBrowser();
        BuildersColumnsInfo info = this.initAutomaticMergeRecordMask();
        mergeLbm.setRecordMask(info.getRecordMask());
        MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(mergeLbm);
        int size = info.getMergeIndexing().getDescriptorCount();
        MergeDescriptor[] mds = new MergeDescriptor[size];
        for (int i = 0; i < mds.length; i++)
            mds[i] = info.getMergeIndexing().getDescriptorAt(i);
        indexing.setDescriptors(mds);
        MergeCustomizationManager mcm = this.initCustomizationManager(info.getRecordMask(), indexing);
        mergeLbm.setCustomizationManager(mcm);
        DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
        String[] bgColors = defc.getDefMergeBgColors();
        String[] logIds = mergeLbm.getLogBrowsersIds();
        // Colors pair with log ids by position up to the shorter list. Example: three configured
        // colors and five logs color the first three logs and leave the other two without a color.
        int number = (bgColors.length <= logIds.length) ? bgColors.length : logIds.length;
        for (int i = 0; i < number; i++)
            mcm.setLogColor(logIds[i], bgColors[i]);
        mergeLbm.updateLegend();
    }


    public String getSourceTypes()
    {
        return sourceTypes;
    }


    public void setSourceTypes(String sourceTypes)
    {
        this.sourceTypes = sourceTypes;
    }


    public String getSourceTypesGroup()
    {
        return sourceTypesGroup;
    }


    public void setSourceTypesGroup(String sourceTypesGroup)
    {
        this.sourceTypesGroup = sourceTypesGroup;
    }


    public boolean isUseMergeFilterManager()
    {
        return useMergeFilterManager;
    }


    public void setUseMergeFilterManager(boolean useMergeFilterManager)
    {
        this.useMergeFilterManager = useMergeFilterManager;
    }
}
