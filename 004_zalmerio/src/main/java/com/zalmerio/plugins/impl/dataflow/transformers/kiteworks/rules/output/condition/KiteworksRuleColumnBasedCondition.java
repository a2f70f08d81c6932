package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * A condition on one column of an event (the event of input {@code inputId} when given): the subclass compares
 * the column's data with {@code value}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
		// The JSON "type" picks the subclass. A type name not listed here fails to read.
		@JsonSubTypes.Type(value = KiteworksRuleEqualsCondition.class, name = KiteworksRuleEqualsCondition.TYPE),
		@JsonSubTypes.Type(value = KiteworksRuleContainsCondition.class, name = KiteworksRuleContainsCondition.TYPE)
})
public abstract class KiteworksRuleColumnBasedCondition {

	protected String inputId;

	protected String column;

	protected String value;

	// False unless set.
	protected boolean caseSensitive;

	// Built from column on first use and kept, so setColumn after that has no effect.
	private SearchDataMetaQuery metaQuery;

	public String getInputId() {
		return inputId;
	}

	public void setInputId(String inputId) {
		this.inputId = inputId;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public abstract String getType();

	public void setType(String type) {
		// the type is told by the subclass; kept to read it from JSON
	}

	/** False when there is no event or the column has no data there. */
	public boolean isConditionTrue(SearchDataModelEvent searchDataModelEvent) {
		// A null value makes every condition false, whatever the subclass compares.
		if (searchDataModelEvent == null || value == null) {
			return false;
		}
		if (metaQuery == null) {
			metaQuery = new SearchDataMetaQuery(column);
		}
		Object dataByMeta = searchDataModelEvent.getDataByMeta(metaQuery);
		return dataByMeta != null && checkConditionForColumn(dataByMeta);
	}

	// Called only with non-null data, and only when value is not null.
	protected abstract boolean checkConditionForColumn(Object dataByMeta);
}
