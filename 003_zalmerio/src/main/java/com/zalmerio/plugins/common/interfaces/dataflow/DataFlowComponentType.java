/*
 * Component kinds; the flow clones events only for transform.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

public enum DataFlowComponentType {
	filter, transform, send,basic
}
