/*
 * Turns each event into a CEF line. It seeds header fields from the event's exts and then walks
 * every column. Each column's value either fills a header field, becomes an extension under an
 * optional alias, or does both. init fills the column-to-header and column-to-alias maps from a
 * JSON configuration string. transform reads those maps for each event, hands the assembled
 * CefEvent to a lazily created CefFormatter, and replaces the event's result with the formatted
 * text.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CefTransformer extends TransformDataFlowComponent {

	public static final String ADD_ORIGINAL_EVENT_JSON_KEY = "addOriginalEvent";
	public static final String ADD_CEF_HEADER_TO_EXTENSION_JSON_KEY = "addCefHeadersToExtension";
	public static final String HEADERS_JSON_KEY = "headers";
	public static final String EXTENSIONS_JSON_KEY = "extensions";

	protected CefFormatter formatter;
	protected boolean addOriginalEvent = false;
	protected boolean addCefHeadersToExtension = false;

	/**
	 * Maps a column name to a header field. Several columns may feed one field, and a column
	 * listed under two fields keeps whichever was stored last.
	 */
	protected Map<String, CefHeaderField> cefHeadersNames = new HashMap<>();
	/**
	 * Maps a column name to the extension key it is written under.
	 */
	protected Map<String, String> extensionsColumns = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		boolean initOk = initResponse.isOK();
		if (!initOk) {
			return initResponse;
		}
		JSONObject conf = initRequest.getConf();

		try {
			// The settings arrive as a JSON string under "configuration". A missing value, or text
			// that fails to parse, logs an error and ends init with notOk.
			Object configurationObj = conf.get("configuration");
			JSONObject advancedObj = null;
			if (configurationObj != null) {
				try {
					JSONParser parser = new JSONParser();
					advancedObj = (JSONObject) parser.parse(String.valueOf(configurationObj));
				} catch (ParseException e) {
					advancedObj = null;
				}
			}

			if (advancedObj == null) {
				this.log("Advanced obj is null for cef transformer", LoggingLevel.ERROR, null, initRequest.getContext());
				return DataFlowComponentInitResponse.notOk();
			}

			JsonConfHandler configurationHandler = new JsonConfHandler(conf);
			// These two flags are read from the top-level conf, not from the parsed configuration.
			this.addOriginalEvent = configurationHandler.get(ADD_ORIGINAL_EVENT_JSON_KEY, this.addOriginalEvent);
			this.addCefHeadersToExtension = configurationHandler.get(ADD_CEF_HEADER_TO_EXTENSION_JSON_KEY, this.addCefHeadersToExtension);

			JSONObject headerObj = (JSONObject) advancedObj.get(HEADERS_JSON_KEY);
			if (headerObj != null) {
				for (Object key : headerObj.keySet()) {
					Object column = headerObj.get(key);
					if (column != null) {
						// Keys match CefHeaderField names in any case, so "severity" gives
						// SEVERITY. An unknown name makes valueOf throw, and the outer catch then
						// fails init.
						CefHeaderField cefHeaderField = CefHeaderField.valueOf(key.toString().toUpperCase());
						if (cefHeaderField != null) {
							// An array maps each listed column to the same field:
							// {"severity":["level","sev"]} stores both level and sev as SEVERITY.
							if (column instanceof JSONArray arr) {
								int size = arr.size();
								for (int i=0; i<size; i++) {
									String headerName = arr.get(i).toString();
									this.cefHeadersNames.put(headerName, cefHeaderField);
								}
							} else {
								this.cefHeadersNames.put(column.toString(), cefHeaderField);
							}
						}
					}
				}
			}

			JSONObject extensionsObj = (JSONObject) advancedObj.get(EXTENSIONS_JSON_KEY);
			if (extensionsObj != null) {
				for (Object key : extensionsObj.keySet()) {
					// Each alias must be a string; any other type throws ClassCastException, and
					// init fails.
					String column = (String) extensionsObj.get(key);
					if (column != null) {
						this.extensionsColumns.put(key.toString(), column);
					}
				}
			}

		} catch (Throwable t) {
			// Catching Throwable turns every configuration error, bad casts included, into a
			// logged notOk response.
			this.log("Could not initialize cef transformer", LoggingLevel.ERROR, t, initRequest.getContext());
			return DataFlowComponentInitResponse.notOk();
		}
		return initResponse;
	}

	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
		DataFlowEvent event = request.getEvent();
		JSONObject exts = dataExtractor.getExts(event);

		CefEvent cefEvent = new CefEvent();
		// These exts values are only defaults; mapped columns processed below overwrite them.
		String lbmId = (String) exts.get("ext.log id");
		String lbmName = (String) exts.get("ext.log");
		String apptag = (String) exts.get("ext.apptag");
		cefEvent.setId(lbmId);
		cefEvent.setName(lbmName);
		cefEvent.setVendor(lbmName);
		// the app tag names the product; without one the log name is used
		cefEvent.setProduct(PluginsUtil.isEmpty(apptag) ? lbmName : apptag);

		// The result is captured before formatting so its original text can be kept as an
		// extension; a null result throws here.
		String message = event.getResult().toString();
		List<String> allColumnNames = dataExtractor.getAllColumnNames(event);
		for (String columnName : allColumnNames) {
			Object dataByColumnName = dataExtractor.getDataByColumnName(event, columnName);
			// Dates are turned into their toString form before any other handling.
			if (dataByColumnName instanceof Date) {
				dataByColumnName = dataByColumnName.toString();
			}
			this.updateCefEventForOneColumn(cefEvent, columnName, dataByColumnName);
		}

		if (this.addOriginalEvent) {
			cefEvent.addExtension("original", message);
		}

		this.updateWithExtsIfNeeded(dataExtractor, event, cefEvent);

		// The formatter is created on first use and reused for later events.
		if (formatter == null) {
			formatter = new CefFormatter();
		}

		message = formatter.format(cefEvent);
		// The formatted CEF line replaces the result, and the event continues as a clone.
		event.setResult(message);

		return DataFlowApplyResponse.continueWithCloning(event);
	}

	/**
	 * Only a CefEvent receives the extension; any other object is ignored.
	 */
	protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
		if (obj instanceof CefEvent) {
			CefEvent cefEvent = (CefEvent) obj;
			cefEvent.addExtension(extDisplayName, extValue);
		}
	}

	protected void updateCefEventForOneColumn(CefEvent cefEvent, String columnName, Object dataByColumnName) {
		// A null column value becomes the text "null".
		String value = String.valueOf(dataByColumnName);
		CefHeaderField cefHeaderField = this.cefHeadersNames.get(columnName);
		String colNameFromExtension = this.extensionsColumns.get(columnName);
		// Both map lookups use the raw column name before it is swapped for its alias, so header
		// mapping and renaming work independently.
		if (PluginsUtil.isNotEmpty(colNameFromExtension)) {
			columnName = colNameFromExtension;
		}

		if (cefHeaderField != null) {
			switch (cefHeaderField) {
			case ID:
				cefEvent.setId(value);
				break;
			case NAME:
				cefEvent.setName(value);
				break;
			case VENDOR:
				cefEvent.setVendor(value);
				break;
			case PRODUCT:
				cefEvent.setProduct(value);
				break;
			case VERSION:
				cefEvent.setVersion(value);
				break;
			case SEVERITY:
				// A value that does not parse as an integer leaves the severity as it was: " 7 "
				// sets 7, while "high" is dropped.
				try {
					cefEvent.setSeverity(Integer.parseInt(value.trim()));
				} catch (Exception ignore) {

				}
				break;
			case HEADER:
				cefEvent.setHeader(value);
				break;
			case CEFVERSION:
				try {
					cefEvent.setFormatVersion(Integer.parseInt(value.trim()));
				} catch (Exception ignore) {

				}
				break;
			}

			// A column used for a header is not repeated as an extension unless this flag is set.
			if (!this.addCefHeadersToExtension) {
				return;
			}
		}

		// Unmapped columns, and mapped ones when the flag is set, become extensions under their
		// alias or their raw name.
		cefEvent.addExtension(columnName, value);
	}

	@Override
	public String getName() {
		return "filebeatceftrans";
	}

}
