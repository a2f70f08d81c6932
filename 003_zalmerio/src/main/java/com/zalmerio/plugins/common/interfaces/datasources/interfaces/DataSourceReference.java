/*
 * Wraps a single reference string, which is null until set.
 */
package com.zalmerio.plugins.common.interfaces.datasources.interfaces;

public class DataSourceReference {

	private String reference;

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
