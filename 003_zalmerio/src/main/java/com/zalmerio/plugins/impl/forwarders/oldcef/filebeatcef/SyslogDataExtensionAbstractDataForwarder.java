/*
 * Base for syslog forwarders that build structured events from records. init resolves the LBM
 * named by lbmId under XPLG_META, keeping its id, name, record mask and customization manager, and
 * applies an optional advanced syslog.maxMessageLength. fillEventFromRec then walks the visible
 * columns in display order and hands each formatted value to the subclass through getDataForCol.
 * Local name, structured data and local timestamp are switched off for sending.
 */
package com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef;

import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import org.json.simple.JSONObject;
import org.productivity.java.syslog4j.impl.net.AbstractNetSyslogConfig;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;

public abstract class SyslogDataExtensionAbstractDataForwarder extends SyslogDataForwarder {
	
	public static final String LBM_ID_JSON_KEY = "lbmId";
	
	protected RecordMask recordMask;
	protected CustomizationManager customMgr;
	protected String lbmId;
	protected String lbmName;
	protected String apptag;
	
	/**
	 * Called once per visible masked column with its mask name, field types and formatted value;
	 * subclasses place the value on the event.
	 */
	protected abstract void getDataForCol(SyslogExtensionEvent syslogExtensionEvent, 
			String colName, 
			String[] fieldTypesList, 
			String value);
	
	@Override
	protected void configureSyslog(AbstractNetSyslogConfig syslogConfig) {
		
		syslogConfig.setSendLocalName(false);
	    syslogConfig.setUseStructuredData(false);
	    syslogConfig.setSendLocalTimestamp(false);
	}
	
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		
		final ForwarderInitResponse initResponse = super.init(initRequest);
		if (! initResponse.isInitOk()) {
			
			return initResponse;
		}
		
		boolean initOk = true;
		String lbmId = (String)((JSONObject)initRequest.get("XPLG_META")).get(LBM_ID_JSON_KEY);
		if (lbmId == null) {
			initResponse.addErrorMessage("LBM id is NULL");
			initOk = false;
		}
		else {
			
			final LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
			lbmRequest.setLbmId(lbmId);
			final LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
			// If no LBM is found, the fields stay null but init still reports success, so
			// fillEventFromRec later returns false.
			if (lbm != null) {
				
				this.lbmId = lbm.getId();
				this.lbmName = lbm.getName();
				recordMask = lbm.getRecordMask();
				customMgr = lbm.getCustomizationManager();
				
				if (advancedObj != null) {
					
					try {
					
						JSONObject syslogObj = (JSONObject)advancedObj.get("syslog");
						if (syslogObj != null) {
							
							Object o = syslogObj.get("maxMessageLength");
							// Only a numeric value applies; a string such as "2048" is silently
							// ignored.
							if (o instanceof Number) {
								
								int maxMessageLength = ((Number)o).intValue();
								syslog.getConfig().setMaxMessageLength(maxMessageLength);
							}
						}
					}
					catch (Exception e) {
						
						initResponse.addErrorMessage("advanced value is in valid, reason: " + e.getMessage());
						initOk = false;
					}
				}
			}
		}
		
		initResponse.setInitOk(initOk);
		return initResponse;
	}

	protected boolean fillEventFromRec(final SyslogExtensionEvent event, final zalmerio.eye.data.Record rec) {

		// Without these from init there is nothing to map, so the caller drops the message.
		if (customMgr == null  || recordMask == null) {
			
			return false;
		}
		
		int totalVisibleCols = customMgr.getTotalVisibleCols();
		for (int i = 0; i < totalVisibleCols; i++) {
			
			int columnIndex = customMgr.getIndexFromCustomizedCol(i);
			// A visible position with no underlying column aborts the whole record, even after
			// values were already handed on.
			if (columnIndex == -1) {
				
				return false;
			}
			
			Object result = rec.getFieldAt(columnIndex);
			MaskColumn maskColumn = recordMask.getMaskColumn(columnIndex);
			// Columns without a mask column add nothing to the event.
			if (maskColumn != null) {
				
				// A record with no similar entries formats its own value; otherwise the mask
				// column formats all similar values for that column together.
				if (rec.getSimilarSize() == 0) {
					
					result = maskColumn.format(result);
				}
				else {
					
					result = maskColumn.formatSimilar(rec.getAllSimilarFields(columnIndex));
				}

				if (result == null) {
					
					// A null formatted value is sent as an empty string rather than skipped.
					result = "";
				}
				
				final String value = result.toString();
				final String colName = maskColumn.getName();
				final String[] fieldTypesArr = maskColumn.getFieldTypesList();
				getDataForCol(event, colName, fieldTypesArr, value);
			}
		}
		
		return true;
	}
}
