package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

public class SandBoxContextDataInfo {

	/**
	 * DEFAULT is one shared instance whose source starts null; because setSource is public, a
	 * change to it is seen wherever DEFAULT is used.
	 */
	public static final SandBoxContextDataInfo DEFAULT = new SandBoxContextDataInfo();

	private String source;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
