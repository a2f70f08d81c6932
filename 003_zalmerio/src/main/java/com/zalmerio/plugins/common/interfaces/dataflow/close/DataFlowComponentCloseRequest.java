/*
 * Declares an empty class whose instances carry no fields or behaviour.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.close;

public class DataFlowComponentCloseRequest {
}
