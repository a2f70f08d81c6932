/*
 * Returns a column value only when its conditions hold for the given event, by all of them
 * matching under AND or at least one under OR. When the conditions hold, the value comes from the
 * parent simple output's getData; otherwise it is null.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output;

import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition.KiteworksRuleCondition;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.condition.KiteworksRuleConditionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class KiteworksRuleConditionOutput extends KiteworksRuleSimpleOutput {

	public static final String TYPE = "condition";

	protected List<KiteworksRuleCondition> conditions;

	/**
	 * Defaults to AND; any type other than AND or OR makes getData return null.
	 */
	protected KiteworksRuleConditionType conditionType = KiteworksRuleConditionType.AND;

	public List<KiteworksRuleCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<KiteworksRuleCondition> conditions) {
		this.conditions = conditions;
	}

	public KiteworksRuleConditionType getConditionType() {
		return conditionType;
	}

	public void setConditionType(KiteworksRuleConditionType conditionType) {
		this.conditionType = conditionType;
	}

	/**
	 * Creates the list on first use, so conditions can be added one at a time.
	 */
	public void addCondition(KiteworksRuleCondition condition) {
		if (this.conditions == null) {
			this.conditions = new ArrayList<>();
		}
		this.conditions.add(condition);
	}

	@Override
	public Object getData(SearchDataModelEvent searchDataModelEvent) {

		// A null or empty condition list yields null and never passes the event through.
		if (CollectionUtils.isNotEmpty(this.conditions)) {

			if (this.conditionType == KiteworksRuleConditionType.AND) {

				if (this.conditions.stream()
						.allMatch(condition -> condition.isConditionTrue(searchDataModelEvent))) {

					return super.getData(searchDataModelEvent);
				}

			} else if (this.conditionType == KiteworksRuleConditionType.OR) {

				if (this.conditions.stream()
						.anyMatch(condition -> condition.isConditionTrue(searchDataModelEvent))) {

					return super.getData(searchDataModelEvent);
				}
			}
		}

		// A null result makes the transformer drop the whole rule when this output is mandatory.
		return null;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
}
