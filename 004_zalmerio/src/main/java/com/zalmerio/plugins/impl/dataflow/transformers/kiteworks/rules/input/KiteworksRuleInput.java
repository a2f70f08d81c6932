package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.input;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.search.data.SearchDataMetaQuery;

/**
 * An input of a Kiteworks rule set: it picks, among a transaction's events, the one whose data (asked by the meta
 * query) equals or contains {@code value}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
		// The JSON "type" picks the subclass. Only the column input is registered, so any other
		// type name fails to read.
		@JsonSubTypes.Type(value = KiteworksRuleColumnInput.class, name = KiteworksRuleColumnInput.TYPE)
})
public abstract class KiteworksRuleInput {

	protected String id;

	protected String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// Must return the name its class is registered under above, so written JSON reads back as the
	// same subclass.
	public abstract String getType();

	public void setType(String type) {
		// the type is told by the subclass; kept to read it from JSON
	}

	// The query that reads the data compared with value from each event of the transaction.
	public abstract SearchDataMetaQuery getMetaQuery();
}
