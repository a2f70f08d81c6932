/*
 * Presents one or more SimplePluginDataSource children as a single cloud data source, configured
 * from a JSON MultiPluginConfigObject. initialize parses that config and takes one of two paths.
 * If the form data contains the XPLG_LOAD_ALL_LOG_TYPES key, it builds a child for every log type
 * entry into allDSs. Otherwise it builds one child for the chosen logType into currentlySelected.
 * Most methods forward to currentlySelected, while verifyConnection and getAllAccessibleLogs
 * iterate allDSs, so initialize must run first and the path it took decides which of these groups
 * has a child to work with.
 */
package com.zalmerio.plugins.impl.simpleplugin;

import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractCloudDataSource;
import com.zalmerio.plugins.common.interfaces.datasources.impl.DataSourceLogType;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractEvent;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractReferenceModel;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.EventThin;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;
import com.zalmerio.plugins.impl.simpleplugin.pojo.config.MultiPluginConfigObject;
import com.zalmerio.plugins.impl.simpleplugin.pojo.config.SimplePluginConfigObject;
import com.zalmerio.plugins.impl.simpleplugin.util.SimpleDSUtil;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPluginDataSourceDelegate extends AbstractCloudDataSource<MultiPluginConfigObject> {
	public static final String ID = "id";
	/**
	 * Receives the forwarded calls; it is assigned only on the single log type path of initialize
	 * and stays null otherwise.
	 */
	private SimplePluginDataSource currentlySelected;
	/**
	 * Children keyed by log type id, filled only on the load-all path; if two entries share an id,
	 * the later child replaces the earlier one.
	 */
	private Map<String, SimplePluginDataSource> allDSs;
	/**
	 * Marks that initialize failed here rather than in a child, so getLastErrorMessage reports
	 * this object's own lastError.
	 */
	private boolean delegateError;

	public MultiPluginDataSourceDelegate() {
		this.allDSs = new HashMap<>();
		this.delegateError = false;
	}

	public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
		// The logger is assigned before any parsing so that the catch block and the helper methods
		// can log.
		log = serviceManager.getLogger(getClass());
		if (confFile != null && confFile.getType().equals(ConfigurationFileType.JSON) && confFile.getContent() != null) {
			try {
				MultiPluginConfigObject multiPluginConfigObject = mapper.readValue(confFile.getContent(), MultiPluginConfigObject.class);
				Map<String, String> formData = multiPluginConfigObject.getFormData();

				String logTypeId = formData.get("logType");

				String xplgLoadAllLogTypes = formData.get("XPLG_LOAD_ALL_LOG_TYPES");
				// With neither a selected log type nor the load-all value present, there is
				// nothing to build, so initialization stops with an error.
				if (SimpleDSUtil.isEmpty(logTypeId) && SimpleDSUtil.isEmpty(xplgLoadAllLogTypes)) {
					setLastErrorMessage(new IllegalStateException("No logs were selected"));
					delegateError = true;
					return false;
				}
				// The presence of the key, not its value, selects load-all. For example,
				// {logType:"a", XPLG_LOAD_ALL_LOG_TYPES:""} passes the check above because logType
				// is set, and then still takes this branch.
				if (formData.containsKey("XPLG_LOAD_ALL_LOG_TYPES")) {
					List<Map<String, Object>> logTypes = multiPluginConfigObject.getLogTypes();
					for (Map<String, Object> logTypeMap : logTypes) {
						String id = (String) logTypeMap.get(ID);
						SimplePluginDataSource simplePluginDataSource = createSimplePluginDataSource(serviceManager, multiPluginConfigObject, logTypeMap);
						// A child that fails to build is skipped without setting an error, so this
						// path returns true even when allDSs ends up empty.
						if (simplePluginDataSource != null)
							allDSs.put(id, simplePluginDataSource);
					}
				} else {
					// On this path a missing match and a failed build both yield null and are
					// reported the same way.
					this.currentlySelected = createSimplePluginDataSource(serviceManager, multiPluginConfigObject, logTypeId);
					if (this.currentlySelected == null) {
						setLastErrorMessage(new IllegalStateException("Could not create data source for selected log type"));
						delegateError = true;
						return false;
					}
				}
				return true;
			} catch (IOException e) {
				log.error("Failed to instantiate class", e);
				setLastErrorMessage(e);
				delegateError = true;
			}
		}
		return false;
	}

	/**
	 * Linear search that builds a child for the first entry whose id equals logTypeId; returns
	 * null when no entry matches.
	 */
	private SimplePluginDataSource createSimplePluginDataSource(ServiceManager serviceManager, MultiPluginConfigObject multiPluginConfigObject, String logTypeId) {
		List<Map<String, Object>> logTypes = multiPluginConfigObject.getLogTypes();
		for (Map<String, Object> logTypeMap : logTypes) {
			if (logTypeMap.get(ID).equals(logTypeId)) {
				return createSimplePluginDataSource(serviceManager, multiPluginConfigObject, logTypeMap);
			}
		}
		return null;
	}

	/**
	 * Serialises the per-service SimplePlugin section to JSON and reads it back as a
	 * SimplePluginConfigObject. It then narrows that object's log types to this single entry and
	 * sets the form data's logType to the entry's id. Any exception is logged and turned into
	 * null.
	 */
	private SimplePluginDataSource createSimplePluginDataSource(ServiceManager serviceManager, MultiPluginConfigObject multiPluginConfigObject, Map<String, Object> logTypeMap) {
		String serviceType = (String) logTypeMap.get("serviceType");
		try {
			String simplePluginConfigObjAsStr = mapper.writeValueAsString(multiPluginConfigObject.getSimplePlugin(serviceType));
			SimplePluginConfigObject simplePluginConfigObject = mapper.readValue(simplePluginConfigObjAsStr, SimplePluginConfigObject.class);
			simplePluginConfigObject.setFormData(multiPluginConfigObject.getFormData());
			Map<String, String> actualLogTypeMap = SimpleDSUtil.toStringMap(logTypeMap);
			// Arrays.asList yields a fixed-size list holding just this one entry.
			List<Map<String, String>> logTypesList = Arrays.asList(actualLogTypeMap);
			simplePluginConfigObject.setLogTypes(logTypesList);
			simplePluginConfigObject.getFormData().put("logType", (String) logTypeMap.get(ID));
			SimplePluginDataSource simplePluginDataSource = new SimplePluginDataSource();
			simplePluginDataSource.init(simplePluginConfigObject, serviceManager);
			return simplePluginDataSource;
		} catch (Exception e) {
			log.error("Could not create simple plugin data source for serviceType = " + serviceType, e);
		}
		return null;
	}

	/**
	 * This and the other forwarding methods depend on currentlySelected having been set by the
	 * single log type path of initialize.
	 */
	protected Class<? extends AbstractReferenceModel> getReferenceClassType() {
		return currentlySelected.getReferenceClassType();
	}

	protected Class<MultiPluginConfigObject> getConfigClassType() {
			return MultiPluginConfigObject.class;
	}

	protected boolean customInitializationForPlugin() {
		return currentlySelected.customInitializationForPlugin();
	}

	protected String getLogIdentificationString() {
		return currentlySelected.getLogIdentificationString();
	}

	@Override
	public DataResult getNext() throws Exception {
		return currentlySelected.getNext();
	}

	protected EventThin convertEventToThinEvent(AbstractEvent event) {
		return currentlySelected.convertEventToThinEvent(event);
	}

	protected DataResult convertEventObjectToDataResult(AbstractEvent event) {
		return currentlySelected.convertEventObjectToDataResult(event);
	}

	protected void loadEventsWithinTimeFrame(Instant timeFrameStart, Instant timeFrameEnd) throws Exception {
		currentlySelected.loadEventsWithinTimeFrame(timeFrameStart, timeFrameEnd);
	}

	@Override
	public DataResult getPrev() throws Exception {
		return currentlySelected.getPrev();
	}

	@Override
	public void goToStart() throws Exception {
		currentlySelected.goToStart();
	}

	@Override
	public void goToEnd() throws Exception {
		currentlySelected.goToEnd();
	}

	@Override
	public DataSourceReference getRef() {
		return currentlySelected.getRef();
	}

	@Override
	public DataSourceReference getMedianRef(DataSourceReference start, DataSourceReference end) {
		return currentlySelected.getMedianRef(start, end);
	}

	@Override
	public void gotoRef(DataSourceReference reference) throws Exception {
		currentlySelected.gotoRef(reference);
	}

	public int getMinNumberOfLines() {
		return currentlySelected.getMinNumberOfLines();
	}

	@Override
	public boolean isConnected() {
		return currentlySelected.isConnected();
	}

	public boolean connect() {
		return currentlySelected.connect();
	}

	@Override
	public boolean close() {
		return currentlySelected.close();
	}

	@Override
	public boolean isInitialized() {
		return currentlySelected.isInitialized();
	}

	@Override
	public String getId() {
		return currentlySelected.getId();
	}

	@Override
	public void setServiceManager(ServiceManager serviceManager) {
		currentlySelected.setServiceManager(serviceManager);
	}

	@Override
	public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
		return currentlySelected.sendDataRequest(request);
	}

	/**
	 * Returns true as soon as any child verifies the connection. It returns false when allDSs is
	 * empty, as it is after the single log type path.
	 */
	public boolean verifyConnection(ConfigurationDetails confFile) {
		boolean result = false;
		for (SimplePluginDataSource simplePluginDataSource : allDSs.values()) {
			result = simplePluginDataSource.verifyConnection(confFile);
			if (result)
				break;
		}
		return result;
	}

	@Override
	public void setInitModeON() {
		currentlySelected.setInitModeON();
	}

	@Override
	public void setInitModeOFF() {
		currentlySelected.setInitModeOFF();
	}

	public List<DataSourceLogType> getAllAccessibleLogs() {
		List<DataSourceLogType> result = new ArrayList<>();
		// HashMap iteration means the order of logs across children is not fixed; the result is
		// empty on the single log type path.
		for (SimplePluginDataSource simplePluginDataSource : allDSs.values()) {
			result.addAll(simplePluginDataSource.getAllAccessibleLogs());
		}
		return result;
	}

	@Override
	public XplgResponse getLastErrorMessage() {
		// Uses this object's own error when initialize failed or no child was selected, and
		// otherwise defers to the child's error.
		if (delegateError || currentlySelected == null)
			return lastError;
		return currentlySelected.getLastErrorMessage();
	}
}
