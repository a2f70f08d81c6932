/*
 * Concrete data flow that uses AbstractDataFlow's behaviour unchanged.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

public class BasicDataFlow extends AbstractDataFlow{

}
