/*
 * Builds a five-column support grid listing the system's own log files, with size, last
 * modification, file count and log4j logging level. init must run its steps in order. Columns come
 * first, because filters index into them. Logs are then fetched once through a "systemLogs"
 * support query and sorted, and the log4j properties are loaded. Finally each log becomes a row
 * whose user data carries its id, a link to the log viewer, and the logger whose level was shown.
 * In cluster mode, clusterNode chooses which node's logs are listed, and it must be set before
 * init.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.support.SupportHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.ZalmerioLogInfo;
import zalmerio.support.basic.ZalmerioLogResultData;

public class SupportLogsGridTableModel extends GridTableModel {
	/**
	 * Orders logs case-insensitively by name, using the id when the name is null. For example,
	 * "audit" sorts before "Events".
	 */
	public static final Comparator logsComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			String name1 = ((ZalmerioLogInfo) o1).getLogName();
			name1 = name1 == null ? ((ZalmerioLogInfo) o1).getLogId() : name1;

			String name2 = ((ZalmerioLogInfo) o2).getLogName();
			name2 = name2 == null ? ((ZalmerioLogInfo) o2).getLogId() : name2;

			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
	};

	protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected ZalmerioLogInfo[] logs = null;
	protected String clusterNode = null;
	protected Properties log4jProp = null;
	/**
	 * Maps each log id to a comma-separated list of log4j logger names, which are used to look up
	 * the level column.
	 */
	protected Properties logToAppenders = null;

	@Override
	public void init() {
		this.initColumns();
		this.initFilters();
		this.initLogs();
		this.initData();
	}

	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Size", 100));
		list.add(GridTableHelper.createGridColumn(1, "Last Modified", 200));
		list.add(GridTableHelper.createGridColumn(2, "Number of Files", 100));
		list.add(GridTableHelper.createGridColumn(1, "Logging Level", 100));
		this.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));

		// Last Modified holds a styled span built in initData, so it must be rendered as HTML.
		this.columns[2].setHTML(true);
	}

	protected void initFilters() {
		if (this.columns != null) {
			this.columns[0].setClientColumnFilter("text");
			this.columns[4].setClientColumnFilter("select");
		}
	}

	protected void initLogs() {
		// Logs are fetched only while the array is null, so a second init reuses the earlier
		// result.
		if (this.logs == null) {
			logToAppenders = new Properties();
			// With no cluster, the prefix is empty. A null, empty or "all" node takes the site
			// prefix for "all". Any other node gets its own name plus an underscore, so node "n1"
			// lists "n1_audit".
			String clustePrefix = Configuration.getInstance().isCluster()
					? (clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all")
							? SiteManagment.getInstance().getClusterPrefixLogId("all")
							: clusterNode + "_")
					: "";
			ArrayList lbmsIds = new ArrayList();

			lbmsIds.add(clustePrefix + "xpologlog");
			lbmsIds.add(clustePrefix + "middleware");
			lbmsIds.add(clustePrefix + "events");
			lbmsIds.add(clustePrefix + "audit");
			lbmsIds.add(clustePrefix + "systemaudit");
			lbmsIds.add(clustePrefix + "plugins");
			lbmsIds.add(clustePrefix + "ssh");
			lbmsIds.add(clustePrefix + "ZalmeRioMemory");
			lbmsIds.add(clustePrefix + "systemalerts");
			lbmsIds.add(clustePrefix + "scanner");
			lbmsIds.add(clustePrefix + "clusteractivity");
			lbmsIds.add(clustePrefix + "dataStoreActivity");
			lbmsIds.add(clustePrefix + "portxlog");
			lbmsIds.add(clustePrefix + "portxstat");
			lbmsIds.add(clustePrefix + "collectionstat");

			this.logToAppenders.setProperty(clustePrefix + "xpologlog", "zalmerio");
			this.logToAppenders.setProperty(clustePrefix + "middleware", "middleware");
			this.logToAppenders.setProperty(clustePrefix + "events", "events");
			this.logToAppenders.setProperty(clustePrefix + "audit", "audit");
			this.logToAppenders.setProperty(clustePrefix + "systemaudit", "systemaudit");
			this.logToAppenders.setProperty(clustePrefix + "plugins", "plugins");
			// One log id can map to several loggers. initData then shows the level of the last
			// non-empty one.
			this.logToAppenders.setProperty(clustePrefix + "ssh", "sshtools,maverick");
			this.logToAppenders.setProperty(clustePrefix + "ZalmeRioMemory", "xpologmem");
			this.logToAppenders.setProperty(clustePrefix + "systemalerts", "systemalerts");
			this.logToAppenders.setProperty(clustePrefix + "scanner", "scanner");
			this.logToAppenders.setProperty(clustePrefix + "clusteractivity", "clusteractivity");
			this.logToAppenders.setProperty(clustePrefix + "dataStoreActivity", "datastoreactivity");
			this.logToAppenders.setProperty(clustePrefix + "portxlog", "portxlog");
			this.logToAppenders.setProperty(clustePrefix + "portxstat", "portxstat");
			this.logToAppenders.setProperty(clustePrefix + "collectionstat", "collectionstat");

			// Entries from the include list are each mapped to a logger of the same name. Empty
			// entries are skipped.
			String[] additionalLogs = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray(
					"support.logs.includeList", "metricevent,metricinfo");
			if (ArrayUtils.isNotEmpty(additionalLogs)) {
				for (String log : additionalLogs) {
					if (StringUtil.isNotEmpty(log)) {
						lbmsIds.add(clustePrefix + log);
						this.logToAppenders.setProperty(clustePrefix + log, log);
					}
				}
			}

			// These ids get no cluster prefix and no logger mapping, so their level cell stays
			// empty.
			lbmsIds.add("MergeLogs");
			if (!Configuration.isWar()) {
				lbmsIds.add("ServletContainer");
				lbmsIds.add("Ant.out");
			}

			boolean showResourceLogs = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("support.showResourceLogs", false);
			if (showResourceLogs) {
				lbmsIds.add("localhostCpu");
				lbmsIds.add("localhostMemory");
				lbmsIds.add("localhostDiskSpace");
			}

			HashSet data = null;
			if (lbmsIds != null && lbmsIds.size() > 0) {
				// The set drops duplicates, for example an include-list entry that repeats a
				// built-in id.
				data = new HashSet();
				for (int i = 0; i < lbmsIds.size(); i++) {
					data.add(lbmsIds.get(i));
				}
			}

			HashMap queryData = new HashMap();
			queryData.put("lbmsIds", data);
			SupportQuery supportQuery = new SupportQuery("systemLogs", queryData);

			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(supportQuery);
			if (handler != null) {
				handler.process(supportQuery);

				ZalmerioLogResultData result = (ZalmerioLogResultData) handler.getQueryResult().getData();
				if (result != null) {
					Map map = result.getLogsData();
					if (map != null) {
						// The grid lists only what the handler returns. Requested ids that are
						// missing from the result map simply get no row.
						this.logs = (ZalmerioLogInfo[]) map.values().toArray(new ZalmerioLogInfo[map.size()]);
					}
				}
			}

			if (this.logs != null && this.logs.length > 1) {
				Arrays.sort(this.logs, this.logsComparator);
			}

			// The user's log4j file takes precedence, and the default file is read only when the
			// user file is absent. If neither exists, log4jProp stays null and every level cell is
			// empty.
			File f = new File(Configuration.USER_LOG4J_PROP_PATH).getAbsoluteFile();
			if (!f.exists()) {
				f = new File(Configuration.LOG4J_PROP_PATH).getAbsoluteFile();
			}
			if (f.exists()) {
				FileInputStream in = null;
				try {
					Properties prop = new Properties();
					in = new FileInputStream(f);
					prop.load(in);
					this.log4jProp = prop;
				} catch (Exception e) {
					this.log.error("Failed to load log4j properties", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {

						}
					}
				}
			}
		}
	}

	protected void initData() {
		// Expects logs to have been filled by initLogs, since its length sizes the grid.
		GridValue[][] data = new GridValue[this.logs.length][this.columns.length];
		GridRow[] rows = new GridRow[data.length];

		this.initData(this.logs, data, rows, "rowmodel_");

		this.setData(data);
		this.setRows(rows);
	}

	protected void initData(ZalmerioLogInfo[] logs, GridValue[][] data, GridRow[] rows, String prefix) {
		for (int i = 0; i < logs.length; i++) {
			ZalmerioLogInfo log = logs[i];

			String id = log.getLogId();
			String name = log.getLogName();
			String lastUpdate = "";

			long logLastUpdate = log.getLastUpdated();
			// A last-updated time of zero or less leaves the cell empty.
			if (logLastUpdate > 0) {
				Date date = new Date();
				long timeDifference = date.getTime() - logLastUpdate;
				// Logs written within the last hour (3,600,000 ms) are shown in red. For example,
				// a write ten minutes ago turns red, while one two hours ago stays plain.
				String color = 3600000 > timeDifference ? "style=\"color:red;font-size:8pt\"" : "style=\"font-size:8pt\"";

				lastUpdate = this.dateFormat.format(new Date(logLastUpdate));
				lastUpdate = "<span class=\"SMALLTEXT\" " + color + ">" + lastUpdate + "</span>";
			}

			String zoomInUrl = null;
			if (id != null) {
				// "%26" is an encoded "&", so these parameters stay inside the forward value
				// rather than splitting the outer URL. The timestamp makes each link unique.
				zoomInUrl = "componentAction.jsp?selectedCompId=ZalmeRio&forward=loggers/logview.jsp?logid=" + id
						+ "%26opdirect=LAST%26calls=-1%26gotoMain=true" + "%26timetamp=" + System.currentTimeMillis();
			}

			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			if (zoomInUrl != null && zoomInUrl.length() > 0) {
				prop.setProperty("zoomInUrl", zoomInUrl);
			}
			rows[i].setUserData(prop);

			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(SupportHelper.convertSize(log.getSize()));
			data[i][2] = new GridValue(lastUpdate);
			data[i][3] = new GridValue(String.valueOf(log.getNumOfLogFiles()));

			String level = "";
			if (this.log4jProp != null && this.logToAppenders.containsKey(id)) {
				String appendersProperty = this.logToAppenders.getProperty(id);
				if (StringUtil.isNotEmpty(appendersProperty)) {
					String[] appenders = appendersProperty.split(",");
					for (String appender : appenders) {
						if (StringUtil.isNotEmpty(appender)) {
							level = this.log4jProp.getProperty("logger." + appender + ".level", "");
							// Keeps only the part before the first comma of a log4j level setting.
							// For example, "DEBUG, file" shows as "DEBUG".
							int index = level.indexOf(",");
							if (index > 0) {
								level = level.substring(0, index);
							}
							// Each matching appender overwrites the previous one, so the user data
							// names the same logger whose level is displayed.
							prop.setProperty("appender", appender);
						}
					}
				}
			}
			data[i][4] = new GridValue(level);
		}
	}

	public String getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}

}
