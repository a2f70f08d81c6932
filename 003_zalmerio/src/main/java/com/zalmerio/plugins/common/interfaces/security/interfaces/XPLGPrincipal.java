/*
 * Holds a principal's name, which is null until setName is called.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

public class XPLGPrincipal {

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
