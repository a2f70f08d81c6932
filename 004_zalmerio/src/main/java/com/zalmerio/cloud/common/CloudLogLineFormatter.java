/*
 * Single-method contract that turns one log line into its formatted text.
 */
package com.zalmerio.cloud.common;

public interface CloudLogLineFormatter {
	
	  String formatLine(String line);
}
