/*
 * Holds the two string keys "save" and "load" as shared constants.
 */
package com.zalmerio.plugins.common.interfaces;

public class DataRequestKeys {
	
	public static final String SAVE = "save";
	public static final String LOAD = "load";

}
