/*
 * Jackson-bound REST delegate configuration: its settings and a string-to-string form data map,
 * both null until set.
 */
package com.zalmerio.plugins.impl.core.rest.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestDelegateConfigObject {

	protected RestDelegateSettings settings = null;
	protected Map<String, String> formData = null;

	public RestDelegateSettings getSettings() {
		return settings;
	}

	public void setSettings(RestDelegateSettings settings) {
		this.settings = settings;
	}

	public Map<String, String> getFormData() {
		return formData;
	}

	public void setFormData(Map<String, String> formData) {
		this.formData = formData;
	}

}
