/*
 * Base anomaly function with default behaviour: init and merging do nothing, isMerge reports
 * false, and the serialized form is the object itself. Cloning is Object's shallow copy, and
 * cloneFunction routes through clone, so subclass overrides of clone take effect.
 */
package com.zalmerio.plugins.common.interfaces.functions.anomaly;

import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;

import java.io.Serializable;

public abstract class AbstractZalmeRioAnomalyFunction implements ZalmeRioAnomalyFunction,Serializable,Cloneable{
	private static final long serialVersionUID = 5880437155392317362L;
	/**
	 * Transient, so it is null after deserialization until setLog is called; clones share the same
	 * logger.
	 */
	protected transient ZalmeRioLogger log;
	
	@Override
	public void init(ZalmeRioAnomalyFunctionMeta meta) throws Exception {
		
	}

	@Override
	public boolean isMerge() {
		return false;
	}
	@Override
	public void mergeFunction(Object functionObject) {
		
	}
	@Override
	public Serializable getFunctionSerialiaze() throws Exception{
		return this;
	}
	@Override
	public void updateFromFunctionSerialiaze(Serializable serialized) throws Exception{
		
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	public Object cloneFunction() throws CloneNotSupportedException {
		return this.clone();
	}
	public ZalmeRioLogger getLog() {
		return log;
	}
	public void setLog(ZalmeRioLogger log) {
		this.log = log;
	}	
}
