/*
 * Describes a log type by id and name, with an accessible flag that stays false until it is set.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl;

public class DataSourceLogType {

	private String id;
	private String name;
	private boolean accessible;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}
}
