/*
 * Empty holder returned by Plugin.getUiProperties; it declares no members.
 */
package com.zalmerio.plugins.common.interfaces;

public class UIProperties {
	
}
