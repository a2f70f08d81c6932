/*
 * Collects the parts of one CEF event through setters: the header fields, an optional ready-made
 * header string and the extensions. Values are stored as given, with no checks or escaping. The
 * int fields stay 0 until set.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.cef;

import java.util.LinkedHashMap;

/**
 * A CEF event: the header fields and the extensions in the order they were added.
 */
public class CefEvent {

	protected int formatVersion;
	protected String vendor;
	protected String product;
	protected String version;
	protected String id;
	protected String name;
	protected int severity;
	/** A ready-made header that replaces the fields above when set. */
	protected String header;
	protected LinkedHashMap<String, String> extensions = new LinkedHashMap<>();

	public int getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(int formatVersion) {
		this.formatVersion = formatVersion;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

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

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * A repeated key replaces the earlier value but keeps its first place in the order. Example:
	 * adding a=1, b=2, then a=3 gives a=3, b=2.
	 */
	public void addExtension(String key, String value) {
		extensions.put(key, value);
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter this event.
	 */
	public LinkedHashMap<String, String> getExtensions() {
		return extensions;
	}
}
