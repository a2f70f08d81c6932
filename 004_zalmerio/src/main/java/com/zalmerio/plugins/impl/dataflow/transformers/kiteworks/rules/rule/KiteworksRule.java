package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.rule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A Kiteworks rule: when enabled, one output row whose columns are filled from the rule set's inputs and outputs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KiteworksRule {

	/**
	 * Unknown JSON properties are ignored. A rule missing "enabled" is disabled, and one missing
	 * "columns" has null columns.
	 */
	protected String name;

	protected boolean enabled;

	protected List<KiteworksRuleColumn> columns;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<KiteworksRuleColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<KiteworksRuleColumn> columns) {
		this.columns = columns;
	}
}
