/*
 * Shared key strings for event structures: metadata, data and result sections, column descriptor
 * entries for name, type, ftype and index, and fields recording the original message.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

public class DataFlowEventConsts {
	public static final String META = "meta";
	public static final String DATA = "data";
	public static final String RESULT = "result";
	public static final String COLUMNS = "columns";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_FTYPE = "ftype";
	public static final String COLUMN_INDEX = "index";
	public static final String EXTS = "exts";
	
	public static final String FTYPES = "ftypes";
	public static final String LBM_ID = "lbmId";
	public static final String LBM = "lbm";
	public static final String RECORD_MASK = "recordMask";
	public static final String EVENT_DATA = "eventData";
	/**
	 * Declared as Object rather than String, so it works as a map key but not where a String
	 * parameter is required.
	 */
	public static final Object EXT_DATA = "extData";
	public static final String ORIG_DATA = "origData";
	public static final String ORIG_MESSAGE = "origMessage";
	public static final String ORIG_DATE = "origDate";
	public static final String ORIG_REF = "origRef";
	public static final String ORIG_HOST = "origHost";
	
}
