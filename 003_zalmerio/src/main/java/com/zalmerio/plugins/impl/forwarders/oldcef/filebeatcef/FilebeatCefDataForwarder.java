/*
 * Turns each forwarded message into a CEF event before the syslog parent sends it. init reads two
 * boolean flags plus optional "headers" and "extentions" maps that route record columns to CEF
 * header fields or rename them as extensions. forwardData seeds the event with the LBM's id, name
 * and app tag, and lets the parent walk the record's columns, calling getDataForCol for each. It
 * then formats the event, sends it, and puts the original message back.
 */
package com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;
import com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.cef.CefEvent;
import com.zalmerio.plugins.impl.forwarders.oldcef.filebeatcef.cef.CefFormatter;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.data.forwarders.LogRecordDataMessage;

public class FilebeatCefDataForwarder extends SyslogDataExtensionAbstractDataForwarder {

	public static final String ADD_ORIGINAL_EVENT_JSON_KEY = "addOriginalEvent";
	public static final String ADD_CEF_HEADER_TO_EXTENTION_JSON_KEY = "addCefHeadersToExtention";
	
	/**
	 * Keys under "headers" are upper-cased and matched against these constants.
	 */
	enum CEF_HEADER_FIELD {CEFVERSION,VENDOR, PRODUCT, VERSION, ID, NAME, SEVERITY, HEADER};

	protected CefFormatter formatter;
	protected boolean addOriginalEvent = false;
	protected boolean addCefHeadersToExtention = false;
	/**
	 * Column name to the header field it fills; a column listed under two headers keeps whichever
	 * was read last.
	 */
	protected Map<String, CEF_HEADER_FIELD> cefHeadersNames = new HashMap<>();
	/**
	 * Column name to the extension key it is written under instead of its own name.
	 */
	protected Map<String, String>  extentionsColumns = new HashMap<>();
	
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		
		ForwarderInitResponse response = super.init(initRequest);
		if (response.isInitOk()) {
			
			boolean initOk = true;
			String lbmId = (String)((JSONObject)initRequest.get("XPLG_META")).get(LBM_ID_JSON_KEY);
			if (lbmId == null) {
				response.addErrorMessage("LBM id is NULL");
				initOk = false;
			}
			else {
				
				addOriginalEvent = getJsonConfigurationValue(configuration, ADD_ORIGINAL_EVENT_JSON_KEY, addOriginalEvent);
				addCefHeadersToExtention = getJsonConfigurationValue(configuration, ADD_CEF_HEADER_TO_EXTENTION_JSON_KEY, addCefHeadersToExtention);
				
				if (advancedObj != null) {
					
					try {
						
						JSONObject headerObj = (JSONObject)advancedObj.get("headers");
						if(headerObj != null) {
							
							// Each header entry maps a CEF field name to one column name or a JSON
							// array of them; for example {"severity": ["Level", "Sev"]} routes
							// both columns to SEVERITY.
							for(Object key : headerObj.keySet()) {
								
								Object col = headerObj.get(key);
								
								if(col != null) {
									
									// An unknown field name makes valueOf throw, and the catch
									// below reports it and fails init.
									CEF_HEADER_FIELD cef_header_field = CEF_HEADER_FIELD.valueOf(key.toString().toUpperCase());
									
									if(cef_header_field !=null) {
										
										if(col instanceof JSONArray) {
											
											JSONArray arr = (JSONArray) col;
											int size = arr.size();
											for(int i=0;i<size;i++) {
												String str = arr.get(i).toString();
												cefHeadersNames.put(str,cef_header_field);
											}
										}
										else{
											cefHeadersNames.put(col.toString(),cef_header_field);
										}
									}
								}
							}
						}
						
						JSONObject extentionsObj = (JSONObject)advancedObj.get("extentions");
						if(extentionsObj != null) {
							
							for(Object key : extentionsObj.keySet()) {
								
								// Extension values must be strings; any other type fails the cast
								// and fails init.
								String col = (String)extentionsObj.get(key);
								if(col != null) {
									extentionsColumns.put(key.toString(), col);
								}
							}
						}
					}
					catch (Exception e) {
						
						response.addErrorMessage("filebeat advanced value is in valid, reason: " + e.getMessage());
						initOk = false;
					}
				}
			}
			response.setInitOk(initOk);
		}
		return response;
	}
	
	@Override
	public ForwardedDataResponse forwardData(DataMessage data) throws Exception {
		
		// Kept so the caller's message can be restored after sending, since the formatted text is
		// written into the same object.
		String message = data.getMessage();
		if (PluginsUtil.isNotEmpty(message)) {
						
			CefEvent cefEvent = new CefEvent();
			// Defaults taken from the LBM; columns mapped to header fields in getDataForCol
			// overwrite them.
			cefEvent.setId(lbmId);
			cefEvent.setName(lbmName);
			cefEvent.setVendor(lbmName);
			cefEvent.setProduct(PluginsUtil.isEmpty(apptag) ? lbmName : apptag);
			
			if ((Object)data instanceof LogRecordDataMessage) {

				final zalmerio.eye.data.Record rec = ((LogRecordDataMessage)(Object)data).getRecord();
				// If the column walk cannot run (no customization manager or mask, or an unmapped
				// column), nothing is sent and null is returned.
				if (rec != null && ! fillEventFromRec(cefEvent, rec)) {
					
					return null;
				}
			}
			
			// Non-record messages carry their text only as the "original" extension; record
			// messages get it only when addOriginalEvent is set.
			if (! ((Object)data instanceof LogRecordDataMessage) || addOriginalEvent) {
				
				cefEvent.addExtention("original", message);
			}
			
			if (formatter == null) {
				formatter = new CefFormatter();
			}
			
			final String format = formatter.format(cefEvent);
			// If formatting yields null, the unformatted message is sent.
			if(format != null) {
				data.setMessage(format);
			}
		}
		final ForwardedDataResponse response = super.forwardData(data);
		data.setMessage(message); // restore the original message on the caller's object
		return response;
	}
		
	@Override
	protected void getDataForCol(SyslogExtensionEvent syslogExtensionEvent, 
			String colName, 
			String[] fieldTypesList, 
			String value) {
		
		if (! (syslogExtensionEvent instanceof CefEvent) ) {
			
			return;
		}

		final CefEvent cefEvent = (CefEvent)syslogExtensionEvent;
		// Both lookups use the column's own name, before any renaming below.
		final CEF_HEADER_FIELD cef_header_field = cefHeadersNames.get(colName);
		final String colNameFromExtention = extentionsColumns.get(colName);

		if(PluginsUtil.isNotEmpty(colNameFromExtention)) {
			colName = colNameFromExtention;
		}

		if(cef_header_field != null) {

			switch(cef_header_field){

			case ID: cefEvent.setId(value);break;
			case NAME: cefEvent.setName(value);break;
			case VENDOR: cefEvent.setVendor(value);break;
			case PRODUCT: cefEvent.setProduct(value);break;
			case VERSION : cefEvent.setVersion(value);break;
			// Non-numeric text is ignored and the earlier value kept; for example " 7 " trims and
			// parses to 7.
			case SEVERITY: try{cefEvent.setSeverity(Integer.parseInt(value.trim()));}catch(Exception e){}break;
			case HEADER: cefEvent.setHeader(value);break;
			case CEFVERSION: try{cefEvent.setFormatVersion(Integer.parseInt(value.trim()));}catch(Exception e){}break;
			}

			// Header columns are also added as extensions only when addCefHeadersToExtention is
			// set.
			if(!addCefHeadersToExtention)return;
		}

		cefEvent.addExtention(colName, value);

	}
		
	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		return null;
	}

	@Override
	public String getName() {
		return "filebeatcef";
	}


	@Override
	public boolean close() {
		return true;
	}

}
