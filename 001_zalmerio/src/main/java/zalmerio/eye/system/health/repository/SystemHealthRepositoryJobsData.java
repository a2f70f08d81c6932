/*
 * Keeps the jobs part of a system health snapshot. It holds maps of slow, failed and timed job
 * records and per-type aggregates, lists of working and waiting jobs, and the job type
 * configuration indexed both by type and by name. Monitoring code fills the maps through the set
 * and remove methods and prunes stale entries with removeOldJobs and removeErrorOldJobs, while
 * each map access locks on the map itself. Readers work on array copies of the maps, so rendering
 * and status checks do not iterate a live map. Those copies feed a one-line summary, an indented
 * text description and nested HTML tables built from grid models, and the overall status and
 * severity are the highest values found among types, slow jobs and error jobs.
 */
package zalmerio.eye.system.health.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryJobsData extends SystemHealthRepositoryData {

	private static final long	serialVersionUID	= -4318964730307283394L;

	/**
	 * The three period strings are used only to add a "(last ...)" phrase to the HTML section
	 * headers; a null or empty value, or a null answer from DateUtil, leaves the header without
	 * it.
	 */
	protected String typePeriodProp = null;
	protected String slowJobsTimePeriodProp = null;
	protected String errorJobsTimePeriodProp = null;

	// abnormal jobs time
	protected HashMap<String, SystemHealthRepositoryJobInfo> jobsInfoMap = new HashMap<String, SystemHealthRepositoryJobInfo>();

	// holds the jobs times
	protected HashMap<String, SystemHealthRepositoryJobInfo> jobsTimesMap = new HashMap<String, SystemHealthRepositoryJobInfo>();

	// abnormal jobs errors
	protected HashMap<String, SystemHealthRepositoryJobInfo> jobsErrorsMap = new HashMap<String, SystemHealthRepositoryJobInfo>();

	// aggregated data per job type
	protected HashMap<String, SystemHealthRepositoryJobTypeData> jobsTypesMap = new HashMap<String, SystemHealthRepositoryJobTypeData>();

	/**
	 * Config lookup by job type; the map passed to setTypestoConfig is kept as is, so later
	 * outside changes to it are visible here.
	 */
	protected HashMap<String, SystemHealthRepositoryJobTypeConfig> typestoConfig = new HashMap<String, SystemHealthRepositoryJobTypeConfig>();
	/**
	 * Index of the same config objects keyed by their names; only setTypestoConfig rebuilds it.
	 */
	protected HashMap<String, SystemHealthRepositoryJobTypeConfig> namestoConfig = new HashMap<String, SystemHealthRepositoryJobTypeConfig>();

	// holds the working jobs
	protected List<SystemHealthRepositoryJobMngData> workingJobsMngMap = new ArrayList<SystemHealthRepositoryJobMngData>();

	// holds the waiting jobs
	protected List<SystemHealthRepositoryJobMngData> waitingJobsMngMap = new ArrayList<SystemHealthRepositoryJobMngData>();

	public SystemHealthRepositoryJobsData(){
	}

	public SystemHealthRepositoryJobsData(String key) {
		super(key);
	}

	/**
	 * The read happens under the map's monitor, so it does not race with puts and removes made
	 * through the other methods; an unknown key gives null.
	 */
	public SystemHealthRepositoryJobInfo getJobInfo(String key) {
		SystemHealthRepositoryJobInfo info;
		synchronized (jobsInfoMap) {
			info = jobsInfoMap.get(key);
		}
		return info;
	}

	/**
	 * A null errors map is treated as empty, so the lookup returns null instead of throwing;
	 * setErrorJobInfo recreates the map on the next put.
	 */
	public SystemHealthRepositoryJobInfo getErrorJobInfo(String key) {
		if(jobsErrorsMap==null){
			return null;
		}
		SystemHealthRepositoryJobInfo info;
		synchronized (jobsErrorsMap) {
			info = jobsErrorsMap.get(key);
		}
		return info;
	}

	/**
	 * Same null handling as getErrorJobInfo, applied to the job times map.
	 */
	public SystemHealthRepositoryJobInfo getTimeJobInfo(String key) {
		if(jobsTimesMap==null){
			return null;
		}
		SystemHealthRepositoryJobInfo info;
		synchronized (jobsTimesMap) {
			info = jobsTimesMap.get(key);
		}
		return info;
	}

	/**
	 * A put replaces any earlier info under the same key, and HashMap accepts a null info as the
	 * value.
	 */
	public void setJobInfo(String key, SystemHealthRepositoryJobInfo info) {
		synchronized (jobsInfoMap) {
			jobsInfoMap.put(key, info);
		}
	}

	/**
	 * The map is recreated before the synchronized block because synchronizing on a null reference
	 * throws NullPointerException.
	 */
	public void setErrorJobInfo(String key, SystemHealthRepositoryJobInfo info) {
		if(jobsErrorsMap==null){
			jobsErrorsMap = new HashMap<String, SystemHealthRepositoryJobInfo>();
		}
		synchronized (jobsErrorsMap) {
			jobsErrorsMap.put(key, info);
		}
	}

	/**
	 * Same lazy recreation as setErrorJobInfo, for the job times map.
	 */
	public void setJobTimeInfo(String key, SystemHealthRepositoryJobInfo info) {
		if(jobsTimesMap==null){
			jobsTimesMap = new HashMap<String, SystemHealthRepositoryJobInfo>();
		}
		synchronized (jobsTimesMap) {
			jobsTimesMap.put(key, info);
		}
	}

	/**
	 * Removing a key that is not present leaves the map unchanged.
	 */
	public void removeJobInfo(String key) {
		synchronized (jobsInfoMap) {
			jobsInfoMap.remove(key);
		}
	}

	/**
	 * With no errors map there is nothing to remove, so the method returns before locking.
	 */
	public void removeErrorJobInfo(String key) {
		if(jobsErrorsMap==null){
			return;
		}
		synchronized (jobsErrorsMap) {
			jobsErrorsMap.remove(key);
		}
	}

	public void removeTimeJobInfo(String key) {
		if(jobsTimesMap==null){
			return;
		}
		synchronized (jobsTimesMap) {
			jobsTimesMap.remove(key);
		}
	}

	/**
	 * Copies the values into a new array while holding the lock, so callers can sort or loop over
	 * it without touching the live map. An empty map gives a zero-length array, and the order
	 * follows HashMap iteration, which is unspecified.
	 */
	public SystemHealthRepositoryJobInfo[] getJobsInfos() {
		SystemHealthRepositoryJobInfo[] infos;
		synchronized (jobsInfoMap) {
			Collection<SystemHealthRepositoryJobInfo> col = jobsInfoMap.values();
			infos = col.toArray(new SystemHealthRepositoryJobInfo[col.size()]);
		}
		return infos;
	}

	/**
	 * A null errors map yields an empty array rather than null, so callers need only a length
	 * check.
	 */
	public SystemHealthRepositoryJobInfo[] getErrorJobsInfos() {
		if(jobsErrorsMap==null){
			return new SystemHealthRepositoryJobInfo[0];
		}
		SystemHealthRepositoryJobInfo[] infos;
		synchronized (jobsErrorsMap) {
			Collection<SystemHealthRepositoryJobInfo> col = jobsErrorsMap.values();
			infos = col.toArray(new SystemHealthRepositoryJobInfo[col.size()]);
		}
		return infos;
	}

	public SystemHealthRepositoryJobInfo[] getTimeJobsInfos() {
		if(jobsTimesMap==null){
			return new SystemHealthRepositoryJobInfo[0];
		}
		SystemHealthRepositoryJobInfo[] infos;
		synchronized (jobsTimesMap) {
			Collection<SystemHealthRepositoryJobInfo> col = jobsTimesMap.values();
			infos = col.toArray(new SystemHealthRepositoryJobInfo[col.size()]);
		}
		return infos;
	}

	/**
	 * Returns the per-type aggregate stored by setJobTypeData under the same key, or null if there
	 * is none.
	 */
	public SystemHealthRepositoryJobTypeData getHostTypeData(String key) {
		SystemHealthRepositoryJobTypeData data;
		synchronized (jobsTypesMap) {
			data = jobsTypesMap.get(key);
		}
		return data;
	}

	public void setJobTypeData(String key, SystemHealthRepositoryJobTypeData info) {
		synchronized (jobsTypesMap) {
			jobsTypesMap.put(key, info);
		}
	}

	public void removeJobTypeData(String key) {
		synchronized (jobsTypesMap) {
			jobsTypesMap.remove(key);
		}
	}

	/**
	 * Locked copy of the per-type aggregates, used by the summary, the descriptions, status and
	 * severity.
	 */
	public SystemHealthRepositoryJobTypeData[] getJobsTypesData() {
		SystemHealthRepositoryJobTypeData[] datas;
		synchronized (jobsTypesMap) {
			Collection<SystemHealthRepositoryJobTypeData> col = jobsTypesMap.values();
			datas = col.toArray(new SystemHealthRepositoryJobTypeData[col.size()]);
		}
		return datas;
	}

	/**
	 * Returns the live map. Changing it directly does not refresh namestoConfig, so a new set of
	 * configs should go through setTypestoConfig.
	 */
	public HashMap<String, SystemHealthRepositoryJobTypeConfig> getTypestoConfig() {
		return typestoConfig;
	}

	public SystemHealthRepositoryJobTypeConfig getConfigForJobType(String type){
		return typestoConfig.get(type);
	}

	/**
	 * The null check keeps name lookups from failing when no name index exists.
	 */
	public SystemHealthRepositoryJobTypeConfig getConfigForJobName(String name){
		return namestoConfig == null ? null : namestoConfig.get(name);
	}

	/**
	 * Rebuilds the name index from the values of the new map. When two configs share a name, the
	 * one reached later in HashMap iteration wins, and which one that is is unspecified. A null
	 * map leaves the name index empty.
	 */
	public void setTypestoConfig(HashMap<String, SystemHealthRepositoryJobTypeConfig> typestoConfig) {
		this.typestoConfig = typestoConfig;
		this.namestoConfig = new HashMap<String, SystemHealthRepositoryJobTypeConfig>();
		if(typestoConfig!=null){
			Iterator<SystemHealthRepositoryJobTypeConfig> iterator = typestoConfig.values().iterator();
			while(iterator.hasNext()){
				SystemHealthRepositoryJobTypeConfig c = iterator.next();
				namestoConfig.put(c.getName(), c);
			}
		}
	}

	/**
	 * Builds a comma-separated one-liner. A separator is added only when the buffer already holds
	 * text, so the result never starts with ", ". With nothing to report, the result is an empty
	 * string.
	 */
	@Override
	public String getSummary() {
		StringBuilder buffer = new StringBuilder();
		SystemHealthRepositoryJobInfo[] jobsInfo = getJobsInfos();
		SystemHealthRepositoryJobTypeData[] types = getJobsTypesData();
		List<SystemHealthRepositoryJobMngData> workingJobs = getWorkingJobsMngMap();
		List<SystemHealthRepositoryJobMngData> waitingJobs = getWaitingJobsMngMap();

		if(types!=null && types.length>0){
			for (int i = 0; i < types.length; i++) {
				SystemHealthRepositoryJobTypeData systemHealthRepositoryJobTypeData = types[i];
				// A type is listed only if it has timed runs or ignores. A type with timed runs
				// and 2 ignores gives "Name: <formatted time> (2 Ignores)", and one with only
				// ignores gives "Name:  (2 Ignores)".
				if(systemHealthRepositoryJobTypeData.getJobTimeCount()>0 || systemHealthRepositoryJobTypeData.getIgnoreCount()>0){
					if(buffer.length()>0){
						buffer.append(", ");
					}
					buffer.append(systemHealthRepositoryJobTypeData.getName()).append(": ");
					if(systemHealthRepositoryJobTypeData.getJobTimeCount()>0){
						buffer.append(formatTime(systemHealthRepositoryJobTypeData.getJobTimeSum(), systemHealthRepositoryJobTypeData.getJobTimeCount()));
					}
					if(systemHealthRepositoryJobTypeData.getIgnoreCount()>0){
						buffer.append(" (").append(systemHealthRepositoryJobTypeData.getIgnoreCount()).append(" Ignores)");
					}
				}
			}
		}

		// Counts of slow, working and waiting jobs follow the types. Error jobs are not counted in
		// the summary.
		if(jobsInfo!=null && jobsInfo.length>0){
			if(buffer.length()>0){
				buffer.append(", ");
			}
			buffer.append("Abnormal Jobs: ").append(jobsInfo.length);
		}

		if(workingJobs!=null && workingJobs.size()>0){
			if(buffer.length()>0){
				buffer.append(", ");
			}
			buffer.append("Working Jobs: ").append(workingJobs.size());
		}

		if(waitingJobs!=null && waitingJobs.size()>0){
			if(buffer.length()>0){
				buffer.append(", ");
			}
			buffer.append("Waitng Jobs: ").append(waitingJobs.size());
		}

		return buffer.toString();
	}

	/**
	 * Writes up to four sections in fixed order: types, long job times, working jobs and waiting
	 * jobs. Each section is skipped when its source is empty, and each starts with the current
	 * prefix and a heading line.
	 */
	@Override
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {
		SystemHealthRepositoryJobInfo[] jobsInfo = getJobsInfos();
		SystemHealthRepositoryJobTypeData[] types = getJobsTypesData();
		List<SystemHealthRepositoryJobMngData> workingJobs = getWorkingJobsMngMap();
		List<SystemHealthRepositoryJobMngData> waitingJobs = getWaitingJobsMngMap();

		if(types!=null && types.length>0){
			StringBuilder buffer = request.getBuffer();
			String prefix = request.getPrefix();
			if(prefix!=null){
				buffer.append(prefix);
			}
			buffer.append("Jobs Types:");
			appendEndOfLine(buffer, request);
			// Child entries get the prefix plus a tab, so they print one level deeper. The
			// setPrefix call must stay paired with the setToPrevPrefix after the loop, or later
			// sections inherit the deeper indentation.
			request.setPrefix(prefix+"\t");
			for (int i = 0; i < types.length; i++) {
				SystemHealthRepositoryJobTypeData systemHealthRepositoryJobTypeData = types[i];
				// Group aggregates are left out of the text form; only non-group types describe
				// themselves.
				if(!systemHealthRepositoryJobTypeData.isGroup()){
					systemHealthRepositoryJobTypeData.updateTextDescription(request);
				}
			}
			request.setToPrevPrefix();
		}

		if(jobsInfo!=null && jobsInfo.length>0){
			StringBuilder buffer = request.getBuffer();
			String prefix = request.getPrefix();
			if(prefix!=null){
				buffer.append(prefix);
			}
			buffer.append("Long Jobs Times:");
			appendEndOfLine(buffer, request);
			request.setPrefix(prefix+"\t");
			for (int i = 0; i < jobsInfo.length; i++) {
				SystemHealthRepositoryJobInfo jobInfo = jobsInfo[i];
				jobInfo.updateTextDescription(request);
			}
			request.setToPrevPrefix();
		}
		if(workingJobs!=null && workingJobs.size()>0){
			StringBuilder buffer = request.getBuffer();
			String prefix = request.getPrefix();
			if(prefix!=null){
				buffer.append(prefix);
			}
			buffer.append("Working Jobs:");
			appendEndOfLine(buffer, request);
			request.setPrefix(prefix+"\t");
			for (int i = 0; i < workingJobs.size(); i++) {
				SystemHealthRepositoryJobMngData data = workingJobs.get(i);
				data.updateTextDescription(request);
			}
			request.setToPrevPrefix();
		}

		if(waitingJobs!=null && waitingJobs.size()>0){
			StringBuilder buffer = request.getBuffer();
			String prefix = request.getPrefix();
			if(prefix!=null){
				buffer.append(prefix);
			}
			buffer.append("Waiting Jobs:");
			appendEndOfLine(buffer, request);
			request.setPrefix(prefix+"\t");
			for (int i = 0; i < waitingJobs.size(); i++) {
				SystemHealthRepositoryJobMngData data = waitingJobs.get(i);
				data.updateTextDescription(request);
			}
			request.setToPrevPrefix();
		}
	}

	/**
	 * Always emits exactly one table row. When any of the five sources has content, the row holds
	 * a nested table filled by updateJobsHtmlDescriptionData; otherwise it holds a single cell
	 * with a fallback message. The map copies are taken once here and passed down, so every
	 * section uses the same copy.
	 */
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		SystemHealthRepositoryJobInfo[] jobsInfo = getJobsInfos();
		SystemHealthRepositoryJobInfo[] errorJobsInfo = getErrorJobsInfos();
		SystemHealthRepositoryJobTypeData[] types = getJobsTypesData();
		List<SystemHealthRepositoryJobMngData> workingJobs = getWorkingJobsMngMap();
		List<SystemHealthRepositoryJobMngData> waitingJobs = getWaitingJobsMngMap();
		boolean hasData = false;
		if((jobsInfo!=null && jobsInfo.length>0) || (errorJobsInfo!=null && errorJobsInfo.length>0)
				|| (types!=null && types.length>0) || (workingJobs!=null && workingJobs.size()>0) || (waitingJobs!=null && waitingJobs.size()>0)){
			hasData = true;
		}
		if(hasData){
			buffer.append("<td style=\"padding-top:15px;\">");
			
			buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
			buffer.append("<tr height=\"20px\">");
			updateJobsHtmlDescriptionData(request, uiRequest, jobsInfo, errorJobsInfo, types, workingJobs, waitingJobs);
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</td>");
		}
		else{
			buffer.append("<td style=\"padding-top:15px;\" class=\"SYSTEM_HEALTH_TEXT\">No system tasks information is available</td>");
		}
		buffer.append("</tr>");
	}

	/**
	 * Opens a cell holding a full-width table and adds one row per non-empty section, in this
	 * order: type aggregates, error jobs, slow jobs, then running and waiting jobs. Each helper
	 * writes a complete row, so this method owns only the enclosing table and cell.
	 */
	protected void updateJobsHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest
		, SystemHealthRepositoryJobInfo[] jobsInfo, SystemHealthRepositoryJobInfo[] errorJobsInfo
		, SystemHealthRepositoryJobTypeData[] types, List<SystemHealthRepositoryJobMngData> workingJobs
		, List<SystemHealthRepositoryJobMngData> waitingJobs) {

		StringBuilder buffer = request.getBuffer();
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");

		if(types!=null && types.length>0){
			updateJobTypesHtmlDescriptionData(request, uiRequest, types);
		}
		
		if(errorJobsInfo!=null && errorJobsInfo.length>0){
			updateErrorJobInfosHtmlDescriptionData(request, uiRequest, errorJobsInfo);
		}
		
		if(jobsInfo!=null && jobsInfo.length>0){
			updateJobInfosHtmlDescriptionData(request, uiRequest, jobsInfo);
		}

		if((workingJobs!=null && workingJobs.size()>0) || (waitingJobs!=null && waitingJobs.size()>0)){
			updateJobsHtmlDescriptionData(request, uiRequest, workingJobs, waitingJobs);
		}

		buffer.append("</table>");
		buffer.append("</td>");
	}

	/**
	 * Renders the type aggregates as a titled grid. The header text, the widget table descriptor,
	 * the column setup, the row collection and the grid HTML are produced in that order, and the
	 * descriptor is registered with the request before the grid is written.
	 */
	private void updateJobTypesHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest, SystemHealthRepositoryJobTypeData[] types) {
		
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
		
		buffer.append("<tr height=\"30px\">");
		String lastStr = "";
		if(typePeriodProp!=null && typePeriodProp.length()>0){
			String timeIntervalDisplay = DateUtil.getDescriptiveTimeIntervalDisplay(typePeriodProp);
			if(timeIntervalDisplay!=null){
				lastStr = " (last "+timeIntervalDisplay+")";
			}
		}
		buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">System Tasks Information").append(lastStr).append("</td>");
		buffer.append("</tr>");
		
		buffer.append("<tr>");
		buffer.append("<td>");
		
		// The id part joins the snapshot timestamp, a section tag and the machine uid passed
		// through ZalmerioUtil.replaceAll with "." and "_". With timestamp 123 the widget id
		// starts "widgetTable_123_types_", and the tag keeps it apart from the other sections of
		// the same snapshot.
		String widgetTableIdSuffix = getTimestamp()+"_types_"+ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_");

		// The suffix is stored on uiRequest and read back for the id. Each section overwrites it,
		// so it holds only the most recent section's value.
		uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
		SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
		widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
		widgetTableData.setShowNumberOfResults(true);
		widgetTableData.setResultsPluralText("Types");
		widgetTableData.setResultsSingularText("Type");
		request.addWidgetTableData(widgetTableData);
		
		GridTableModel gridTableModel = new GridTableModel();
		String[] columnNames = new String[] { "Type", "# of Executions", "Average Execution Time", "Status"};
		String[] columnWidths = new String[] { "120px", "120px", "120px", "120px"};
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
		// Sorts the copied array in place, which leaves the map untouched. The elements' own
		// ordering decides the row order, and a single element skips the sort.
		if(types.length>1){
			Arrays.sort(types);
		}
		List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
		for (int i = 0; i < types.length; i++) {
			// Each type appends its rows to gridTableRows. The model is filled from that list only
			// afterwards by initGridTableModelData, so all rows are collected before anything is
			// rendered.
			types[i].updateHtmlDescriptionData(request, uiRequest, gridTableModel, gridTableRows);
		}
		SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
		SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
		
		buffer.append("</td>");
		buffer.append("</tr>");
		
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
	}
	
	/**
	 * Same layout as the type section, but for failed jobs. It uses the "_error_infos_" tag, the
	 * error period in the header and a five-column grid that ends with the error text, status and
	 * last error time.
	 */
	private void updateErrorJobInfosHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest, SystemHealthRepositoryJobInfo[] errorJobsInfo) {
		
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
		
		buffer.append("<tr height=\"30px\">");
		String lastStr = "";
		if(errorJobsTimePeriodProp!=null && errorJobsTimePeriodProp.length()>0){
			String timeIntervalDisplay = DateUtil.getDescriptiveTimeIntervalDisplay(errorJobsTimePeriodProp);
			if(timeIntervalDisplay!=null){
				lastStr = " (last "+timeIntervalDisplay+")";
			}
		}
		buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\" style=\"padding-top:25px;\">System Tasks Problems Information")
				.append(lastStr).append("</td>");
		buffer.append("</tr>");
		
		buffer.append("<tr>");
		buffer.append("<td>");
		String widgetTableIdSuffix = getTimestamp()+"_error_infos_"+ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_");
		
		uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
		SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
		widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
		widgetTableData.setShowNumberOfResults(true);
		widgetTableData.setResultsPluralText("System Tasks");
		widgetTableData.setResultsSingularText("System Task");
		request.addWidgetTableData(widgetTableData);
		
		GridTableModel gridTableModel = new GridTableModel();
		String[] columnNames = new String[] { "Type", "Name", "Error", "Status", "Last Error Time" };
		String[] columnWidths = new String[] { "80px", "", "450px", "70px", "130px" };
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
		if(errorJobsInfo.length>1){
			Arrays.sort(errorJobsInfo);
		}
		List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
		for (int i = 0; i < errorJobsInfo.length; i++) {
			// Passes true here, while the slow-jobs section passes false for its execution-time
			// columns, so the same row builder fills grids with different layouts.
			errorJobsInfo[i].updateHtmlDescriptionData(request, uiRequest, gridTableModel, gridTableRows, true);
		}
		SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
		SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
		
		buffer.append("</td>");
		buffer.append("</tr>");
		
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
	}

	/**
	 * Slow-jobs section. It follows the same steps as the error section, with the "_infos_" tag,
	 * the slow-jobs period in the header and execution count and time columns.
	 */
	private void updateJobInfosHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest, SystemHealthRepositoryJobInfo[] jobsInfo) {

		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		buffer.append("<td>");
		buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
		
		buffer.append("<tr height=\"30px\">");
		String lastStr = "";
		if(slowJobsTimePeriodProp!=null && slowJobsTimePeriodProp.length()>0){
			String timeIntervalDisplay = DateUtil.getDescriptiveTimeIntervalDisplay(slowJobsTimePeriodProp);
			if(timeIntervalDisplay!=null){
				lastStr = " (last "+timeIntervalDisplay+")";
			}
		}
		buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\" style=\"padding-top:25px;\">Slow System Tasks Information")
				.append(lastStr).append("</td>");
		buffer.append("</tr>");
		
		buffer.append("<tr>");
		buffer.append("<td>");
		String widgetTableIdSuffix = getTimestamp()+"_infos_"+ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_");
		
		uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
		SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
		widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
		widgetTableData.setShowNumberOfResults(true);
		widgetTableData.setResultsPluralText("System Tasks");
		widgetTableData.setResultsSingularText("System Task");
		request.addWidgetTableData(widgetTableData);
		
		GridTableModel gridTableModel = new GridTableModel();
		String[] columnNames = new String[] { "Type", "Name", "# of Executions", "Average Execution Time", "Status" };
		String[] columnWidths = new String[] { "100px", "", "100px",  "100px", "100px" };
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
		if(jobsInfo.length>1){
			Arrays.sort(jobsInfo);
		}
		List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
		for (int i = 0; i < jobsInfo.length; i++) {
			jobsInfo[i].updateHtmlDescriptionData(request, uiRequest, gridTableModel, gridTableRows, false);
		}
		SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
		SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
		
		buffer.append("</td>");
		buffer.append("</tr>");
		
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
	}

	/**
	 * Splits each list into plain jobs and groups, where a group is any
	 * SystemHealthRepositoryJobGroupMngData instance, so each kind gets a table whose columns suit
	 * it. Running tables come before waiting ones, and an empty part produces no table. For
	 * example, a working list of 3 jobs and 1 group yields two tables, one with 3 rows and one
	 * with 1 row.
	 */
	private void updateJobsHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest
			, List<SystemHealthRepositoryJobMngData> workingJobs, List<SystemHealthRepositoryJobMngData> waitingJobs) {

		if(workingJobs!=null && workingJobs.size()>0){
			// New lists are built here, so the later sort reorders only these copies and not the
			// list held by this object.
			List<SystemHealthRepositoryJobMngData> jobs = new ArrayList<SystemHealthRepositoryJobMngData>();
			List<SystemHealthRepositoryJobMngData> jobGroups = new ArrayList<SystemHealthRepositoryJobMngData>();
			for (int i = 0; i < workingJobs.size(); i++) {
				SystemHealthRepositoryJobMngData job = workingJobs.get(i);
				if(job instanceof SystemHealthRepositoryJobGroupMngData){
					jobGroups.add(job);
				}
				else{
					jobs.add(job);
				}
			}
			if(jobs.size()>0){
				String widgetTableIdSuffix = "_workingJobs";
				String title = "Running System Tasks Information";
				String[] columnNames = new String[] { "Type", "Name", "Start Time", "Working Time"};
				String[] columnWidths = new String[] { "70px", "", "140px", "140px"};
				updateJobsHtmlDescriptionData(request, uiRequest, jobs, widgetTableIdSuffix, title, columnNames, columnWidths);
			}
			if(jobGroups.size()>0){
				String widgetTableIdSuffix = "_workingJobGroups";
				String title = "Running System Tasks Groups Information";
				String[] columnNames = new String[] { "Type", "Name", "# of Tasks", "# of Working Tasks", "# of Completed Tasks", "# of Ignored Tasks"};
				String[] columnWidths = new String[] { "70px", "", "100px", "140px", "160px", "140px"};
				updateJobsHtmlDescriptionData(request, uiRequest, jobGroups, widgetTableIdSuffix, title, columnNames, columnWidths);
			}
		}
		
		// Waiting groups get an extra Created Time column compared with running groups; the
		// columns of each call must match what the row builders append.
		if(waitingJobs!=null && waitingJobs.size()>0){
			List<SystemHealthRepositoryJobMngData> jobs = new ArrayList<SystemHealthRepositoryJobMngData>();
			List<SystemHealthRepositoryJobMngData> jobGroups = new ArrayList<SystemHealthRepositoryJobMngData>();
			for (int i = 0; i < waitingJobs.size(); i++) {
				SystemHealthRepositoryJobMngData job = waitingJobs.get(i);
				if(job instanceof SystemHealthRepositoryJobGroupMngData){
					jobGroups.add(job);
				}
				else{
					jobs.add(job);
				}
			}
			if(jobs.size()>0){
				String widgetTableIdSuffix = "waitingJobs";
				String title = "Waiting System Tasks Information";
				String[] columnNames = new String[] { "Type", "Name", "Created Time", "Waiting Time"};
				String[] columnWidths = new String[] { "70px", "", "140px", "140px"};
				updateJobsHtmlDescriptionData(request, uiRequest, jobs, widgetTableIdSuffix, title, columnNames, columnWidths);
			}
			if(jobGroups.size()>0){
				String widgetTableIdSuffix = "waitingJobGroups";
				String title = "Waiting System Tasks Groups Information";
				String[] columnNames = new String[] { "Type", "Name", "Created Time", "# of Tasks", "# of Working Tasks", "# of Completed Tasks", "# of Ignored Tasks"};
				String[] columnWidths = new String[] { "70px", "", "140px", "100px", "140px", "160px", "140px"};
				updateJobsHtmlDescriptionData(request, uiRequest, jobGroups, widgetTableIdSuffix, title, columnNames, columnWidths);
			}
		}
	}

	/**
	 * Shared renderer for a list of job management entries, with a title, id tag and column layout
	 * supplied by the caller. It writes a header row, then a grid row whose widget id joins the
	 * timestamp, the tag and the converted machine uid with underscores.
	 */
	private void updateJobsHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			List<SystemHealthRepositoryJobMngData> jobs, String widgetTableIdSuffix, String title, String[] columnNames,
			String[] columnWidths) {

		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		buffer.append("<td>");
		
		buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
		buffer.append("<tr height=\"30px\">");
		buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\" style=\"padding-top:25px;\">").append(title).append("</td>");
		buffer.append("</tr>");
		buffer.append("<tr>");
		buffer.append("<td>");
		
		// With timestamp 123 and tag "waitingJobs", the suffix starts "123_waitingJobs_" and the
		// widget id is "widgetTable_" followed by that suffix.
		uiRequest.setWidgetTableIdSuffix(getTimestamp()+"_"+widgetTableIdSuffix+"_"+ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_"));
		SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
		widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
		widgetTableData.setShowNumberOfResults(true);
		widgetTableData.setResultsPluralText("System Tasks");
		widgetTableData.setResultsSingularText("System Task");
		request.addWidgetTableData(widgetTableData);
		
		GridTableModel gridTableModel = new GridTableModel();
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);

		if(jobs.size()>1){
			// Collections.sort needs elements with a natural ordering. It reorders the list passed
			// in, which callers build fresh for each call.
			Collections.sort(jobs);
		}
		List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
		for (int i = 0; i < jobs.size(); i++) {
			jobs.get(i).updateHtmlDescriptionData(request, uiRequest, gridTableModel, gridTableRows);
		}

		SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
		SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
		
		buffer.append("</td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
	}

	/**
	 * Returns the live map; code that changes it directly should lock on it, as setJobTypeData and
	 * removeJobTypeData do.
	 */
	public HashMap<String, SystemHealthRepositoryJobTypeData> getJobsTypesMap() {
		return jobsTypesMap;
	}
	public void setJobsTypesMap(HashMap<String, SystemHealthRepositoryJobTypeData> jobsTypesMap) {
		this.jobsTypesMap = jobsTypesMap;
	}

	/**
	 * Prunes slow-job entries whose last update is older than the given period in milliseconds,
	 * and -1 turns pruning off. With a period of 3,600,000 and a current time of 10,000,000, the
	 * cutoff is 6,400,000: an entry updated at 6,000,000 is removed, and one at exactly 6,400,000
	 * stays because the test is strict.
	 */
	public void removeOldJobs(long slowJobsTimePeriod) {
		if(slowJobsTimePeriod==-1){
			return;
		}
		// Loops over a copy, so removals do not disturb the iteration. Each removal uses the
		// info's own key, so it deletes the entry only if it was stored under that key.
		SystemHealthRepositoryJobInfo[] jobsInfo = getJobsInfos();

		long oldTime = System.currentTimeMillis()-slowJobsTimePeriod;
		for (int i = 0; i < jobsInfo.length; i++) {
			SystemHealthRepositoryJobInfo systemHealthRepositoryJobInfo = jobsInfo[i];
			if(systemHealthRepositoryJobInfo.getLastUpdateTime()<oldTime){
				removeJobInfo(systemHealthRepositoryJobInfo.getKey());
			}
		}
	}

	/**
	 * Same pruning and cutoff rule for the errors map. A null map gives an empty copy, so nothing
	 * is removed.
	 */
	public void removeErrorOldJobs(long errorJobsTimePeriod) {
		if(errorJobsTimePeriod==-1){
			return;
		}
		SystemHealthRepositoryJobInfo[] jobsInfo = getErrorJobsInfos();

		long oldTime = System.currentTimeMillis()-errorJobsTimePeriod;
		for (int i = 0; i < jobsInfo.length; i++) {
			SystemHealthRepositoryJobInfo systemHealthRepositoryJobInfo = jobsInfo[i];
			if(systemHealthRepositoryJobInfo.getLastUpdateTime()<oldTime){
				removeErrorJobInfo(systemHealthRepositoryJobInfo.getKey());
			}
		}
	}

	/**
	 * Returns the live list without copying or locking; the rendering methods read it in place.
	 */
	public List<SystemHealthRepositoryJobMngData> getWorkingJobsMngMap() {
		return workingJobsMngMap;
	}
	public void setWorkingJobsMngMap(List<SystemHealthRepositoryJobMngData> workingJobsMngMap) {
		this.workingJobsMngMap = workingJobsMngMap;
	}

	public List<SystemHealthRepositoryJobMngData> getWaitingJobsMngMap() {
		return waitingJobsMngMap;
	}
	public void setWaitingJobsMngMap(List<SystemHealthRepositoryJobMngData> waitingJobsMngMap) {
		this.waitingJobsMngMap = waitingJobsMngMap;
	}

	/**
	 * The period setters only change the "(last ...)" text in the HTML headers; pruning takes its
	 * periods as arguments instead.
	 */
	public void setTypePeriodProp(String typePeriodProp) {
		this.typePeriodProp = typePeriodProp;
	}
	public void setSlowJobsTimePeriodProp(String slowJobsTimePeriodProp) {
		this.slowJobsTimePeriodProp = slowJobsTimePeriodProp;
	}

	/**
	 * A non-zero status set on this object is returned as is. At zero, the status is derived as
	 * the highest of the three collection statuses. For example, no types, three healthy slow jobs
	 * and one failing error job give max(0, 1, 2) = 2.
	 */
	@Override
	public int getStatus() {
		if(status==0){
			int maxStatus = getStatus(getJobsTypesData());
			int currentStatus = getStatus(getJobsInfos());
			if(currentStatus>maxStatus){
				maxStatus = currentStatus;
			}
			currentStatus = getStatus(getErrorJobsInfos());
			if(currentStatus>maxStatus){
				maxStatus = currentStatus;
			}
			return maxStatus;
		}
		return this.status;
	}

	/**
	 * Returns this.status for a null or empty array. Otherwise it starts at 1 and returns 2 at the
	 * first member whose isStatusFail is true, without checking the rest.
	 */
	public int getStatus(SystemHealthRepositoryData[] data) {
		if(data==null){
			return this.status;
		}
		int result = this.status;
		if(data!=null && data.length>0){
			result = 1;
			for (int i = 0; i < data.length; i++) {
				SystemHealthRepositoryData systemHealthRepositoryData = data[i];
				if(systemHealthRepositoryData.isStatusFail()){
					result = 2;
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Starts from the inherited severity and raises it to the highest of the three collection
	 * severities, so it never returns less than super.getSeverity(). For example, inherited 1,
	 * types 0, slow jobs 3 and error jobs 2 give 3.
	 */
	@Override
	public int getSeverity() {
		int sevr = super.getSeverity();
		int typesSevr = getSeverity(getJobsTypesData());
		int jobsSevr = getSeverity(getJobsInfos());
		int errorJobsSevr = getSeverity(getErrorJobsInfos());
		if(typesSevr > sevr){
			sevr = typesSevr;
		}
		if(jobsSevr > sevr){
			sevr = jobsSevr;
		}
		if(errorJobsSevr > sevr){
			sevr = errorJobsSevr;
		}
		return sevr;
	}

	/**
	 * A null or empty array returns this.severity. Otherwise the result is the highest member
	 * severity, counted from 0, so this.severity plays no part once there are members; members
	 * with severities 2 and 4 give 4 even when this.severity is 5.
	 */
	public int getSeverity(SystemHealthRepositoryData[] data) {
		if(data==null){
			return this.severity;
		}
		int result = this.severity;
		if(data!=null && data.length>0){
			result = 0;
			for (int i = 0; i < data.length; i++) {
				SystemHealthRepositoryData systemHealthRepositoryData = data[i];
				if(systemHealthRepositoryData.getSeverity()>result){
					result = systemHealthRepositoryData.getSeverity();
				}
			}
		}
		return result;
	}

	/**
	 * The error period string is read only for the error section header, next to the type and
	 * slow-job periods.
	 */
	public String getErrorJobsTimePeriodProp() {
		return errorJobsTimePeriodProp;
	}

	public void setErrorJobsTimePeriodProp(String errorJobsTimePeriodProp) {
		this.errorJobsTimePeriodProp = errorJobsTimePeriodProp;
	}

}
