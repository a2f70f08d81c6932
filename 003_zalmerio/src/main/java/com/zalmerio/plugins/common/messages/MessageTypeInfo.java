/*
 * Describes one message field: its zalmerioKey, a JSON path, a prefix and postfix, the required
 * and ignoreInMerge flags, and a list of CharEncodeType pairs. It only stores these values; both
 * flags are false and every reference is null until set.
 */
package com.zalmerio.plugins.common.messages;

import java.util.List;

public class MessageTypeInfo {

	private String zalmerioKey;
	private String jsonPath;
	private String prefix;
	private String postfix;
	private boolean required;
	private boolean ignoreInMerge;
	/**
	 * The list is stored and returned as given, and a null list stays distinct from an empty one
	 * here.
	 */
	private List<CharEncodeType> charsToEncode;

	public String getZalmerioKey() {
		return zalmerioKey;
	}

	public void setZalmerioKey(String zalmerioKey) {
		this.zalmerioKey = zalmerioKey;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	public void setJsonPath(String jsonPath) {
		this.jsonPath = jsonPath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isIgnoreInMerge() {
		return ignoreInMerge;
	}

	public void setIgnoreInMerge(boolean ignoreInMerge) {
		this.ignoreInMerge = ignoreInMerge;
	}

	public List<CharEncodeType> getCharsToEncode() {
		return charsToEncode;
	}

	public void setCharsToEncode(List<CharEncodeType> charsToEncode) {
		this.charsToEncode = charsToEncode;
	}
}
